/*
 * Makes the game's resources in src/main/resources from the readable sources below, in the formats
 * that PetGame reads (../shared/GAME.md). Run by hand from the project's root:
 *
 *     java tools/MakeResources.java
 *
 * The build uses the committed files. Pictures and sounds are placeholders: each picture is one flat
 * colour at the size that its drawing code expects, each sound is silence. The two bitmap fonts are
 * drawn from DejaVu Sans Bold (Debian's fonts-dejavu-core) and the string table holds every text.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class MakeResources {
    static final String OUT = "src/main/resources/";
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    // {first image, last image, width, height}: the pack's images by what draws them
    static final int[][] SIZES = {
        {1, 1, 122, 96}, {2, 2, 120, 30}, {3, 5, 16, 16}, {6, 6, 26, 10}, {7, 7, 30, 30}, {8, 13, 14, 14},
        {14, 16, 12, 12}, {17, 18, 24, 24}, {19, 20, 12, 12}, {21, 21, 34, 34}, {22, 22, 60, 8},
        {23, 23, 38, 38}, {24, 24, 100, 34}, {25, 28, 24, 24}, {29, 29, 60, 8}, {30, 32, 24, 24},
        {33, 35, 10, 30}, {36, 95, 20, 20}, {96, 97, 14, 14}, {98, 98, 46, 6}, {99, 102, 14, 14},
        {103, 103, 78, 22}, {104, 104, 140, 50}, {105, 105, 46, 6}, {106, 106, 14, 14}, {107, 107, 100, 16},
        {108, 114, 24, 24}, {115, 195, 24, 30}, {196, 199, 24, 24}, {200, 206, 14, 11}, {207, 208, 88, 40},
        {209, 209, 100, 30}, {210, 212, 16, 16}, {213, 213, 14, 14}, {214, 214, 16, 16}, {215, 215, 16, 6},
        {216, 218, 8, 6}, {219, 221, 20, 26}, {222, 227, 20, 8}, {228, 228, 92, 16}, {229, 235, 8, 8},
        {236, 236, 30, 40},
    };

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        imagePack();
        png("0.png", 16, 16, 0);
        png("l.png", 100, 40, 1);
        png("v.png", 80, 8, 2);
        png("b.png", 176, 20, 3);
        png("p.png", 120, 16, 4);
        png("s.png", 176, 208, 0xe8dcb0);
        png("c.png", 176, 208, 0xdcecf4);
        pet();
        maps();
        String[] strings = Texts.all();
        String charset = charset(strings);
        font("chb", charset, new Color(0x1c2450));
        font("chy", charset, new Color(0xc83000));
        text(strings, charset);
        for (int i = 0; i < 4; i++) {
            silence(i + ".wav");
        }
    }

    static int colour(int n) {
        return Color.HSBtoRGB((n * 0.137f) % 1f, 0.45f, 0.85f) & 0xffffff;
    }

    static byte[] pngBytes(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // small numbers pick a colour of the palette, larger ones are the colour itself
    static void png(String name, int width, int height, int rgb) throws IOException {
        write(name, pngBytes(width, height, rgb < 256 ? colour(rgb) : rgb));
    }

    // /i.hdr and /i.pak, the largest PNG first: its length sizes the loader's buffer
    static void imagePack() throws IOException {
        List<byte[]> pngs = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        for (int[] s : SIZES) {
            for (int n = s[0]; n <= s[1]; n++) {
                byte[] data = pngBytes(s[2], s[3], colour(n));
                int at = 0;
                while (at < pngs.size() && pngs.get(at).length >= data.length) {
                    at++;
                }
                pngs.add(at, data);
                numbers.add(at, n);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        h.writeShort(pngs.size());
        for (int i = 0; i < pngs.size(); i++) {
            h.writeShort(numbers.get(i) - 1);
            h.writeLong(0);
            h.writeShort(pngs.get(i).length);
            pack.write(pngs.get(i));
        }
        write("i.hdr", header.toByteArray());
        write("i.pak", pack.toByteArray());
    }

    // the pet: one 30x40 frame; 8 sprites that bob; 20 animations of 8 frame values each
    static void pet() throws IOException {
        png("a.png", 30, 40, 0xb07040);
        int[][] sprites = new int[8][];
        for (int i = 0; i < 8; i++) {
            sprites[i] = new int[] {0, 85, 75 - i % 2 * 2};
        }
        spriteData("dat", new int[][] {{0, 0, 30, 40}}, sprites);
        ByteArrayOutputStream frm = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frm);
        f.writeByte(20);
        for (int a = 0; a < 20; a++) {
            f.writeByte(8);
            for (int v = 0; v < 8; v++) {
                f.writeShort(v);
            }
        }
        write("frm", frm.toByteArray());
    }

    // 17x41 staggered tiles: -1 blocked edges, 0 free, -2 start; /map: decorations, most on the edges
    static void maps() throws IOException {
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(objects);
        o.writeShort(4);
        for (int map = 0; map < 4; map++) {
            byte[] tiles = new byte[697];
            for (int row = 0; row < 41; row++) {
                for (int col = 0; col < 17; col++) {
                    boolean edge = row < 3 || row > 37 || col < 1 || col > 15 || (row % 2 == 0 && col < 2);
                    tiles[col + row * 17] = (byte) (edge ? -1 : 0);
                }
            }
            tiles[8 + 21 * 17] = -2;
            write(map + ".lvl", tiles);
            int[][] decorations = {
                {map * 20, 10, 6}, {map * 20 + 1, 150, 6}, {map * 20 + 2, 320, 6}, {map * 20 + 3, 4, 200},
                {map * 20 + 4, 340, 200}, {map * 20 + 5, 10, 412}, {map * 20 + 6, 320, 412},
                {map * 20 + 7, 60 + map * 44, 124 + map * 55},
            };
            o.writeShort(decorations.length);
            for (int[] d : decorations) {
                o.writeShort(d[0]);
                o.writeShort(d[1]);
                o.writeShort(d[2]);
            }
        }
        write("map", objects.toByteArray());
    }

    // every character of the texts, the multi-tap keys and the digits; then the two marker glyphs
    static String charset(String[] strings) {
        TreeSet<Character> chars = new TreeSet<>();
        String fixed = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_?!:;.@,-";
        for (String s : strings) {
            fixed += s;
        }
        for (char c : fixed.toCharArray()) {
            if (c != ' ' && c != '\n' && c != '{' && c != '}') {
                chars.add(c);
            }
        }
        StringBuilder set = new StringBuilder();
        for (char c : chars) {
            set.append(c);
        }
        set.append("\u0001\u0002");
        if (set.length() > 126) {
            throw new IllegalStateException("too many glyphs: " + set.length());
        }
        return set.toString();
    }

    // a strip of glyphs 12 pixels high, one frame and one sprite for each, in the charset's order
    static void font(String name, String charset, Color colour) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(Font.PLAIN, 10f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int height = 12;
        int count = charset.length();
        int[] x = new int[count];
        int[] w = new int[count];
        int total = 0;
        BufferedImage cell = new BufferedImage(20, height, BufferedImage.TYPE_INT_ARGB);
        int[][] columns = new int[count][];
        for (int i = 0; i < count; i++) {
            Graphics2D g = cell.createGraphics();
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, 20, height);
            g.setComposite(java.awt.AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(colour);
            g.drawString(String.valueOf(charset.charAt(i)), 2, metrics.getAscent() - 1);
            int left = 20;
            int right = -1;
            for (int cx = 0; cx < 20; cx++) {
                for (int cy = 0; cy < height; cy++) {
                    if ((cell.getRGB(cx, cy) >>> 24) != 0) {
                        left = Math.min(left, cx);
                        right = Math.max(right, cx);
                    }
                }
            }
            if (right < 0 || i >= count - 2) {
                left = 0;
                right = 1;
            }
            w[i] = right - left + 1;
            x[i] = total;
            columns[i] = cell.getRGB(left, 0, w[i], height, null, 0, w[i]);
            total += w[i];
        }
        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < count; i++) {
            strip.setRGB(x[i], 0, w[i], height, columns[i], 0, w[i]);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", image);
        write(name + ".png", image.toByteArray());
        int[][] frames = new int[count][];
        int[][] sprites = new int[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = new int[] {x[i], 0, w[i], height};
            sprites[i] = new int[] {i, 0, 0};
        }
        spriteData(name + ".dat", frames, sprites);
    }

    // the fonts' and the pet's format: a skipped byte, the frames {x, y, width, height}, then the
    // sprites {frame, x offset, y offset}
    static void spriteData(String name, int[][] frames, int[][] sprites) throws IOException {
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dat);
        d.writeByte(0);
        d.writeByte(frames.length);
        for (int[] f : frames) {
            d.writeShort(f[0]);
            d.writeShort(f[1]);
            d.writeByte(f[2]);
            d.writeByte(f[3]);
        }
        d.writeShort(sprites.length);
        for (int[] sprite : sprites) {
            d.writeByte(sprite[0]);
            d.writeByte(sprite[1]);
            d.writeByte(sprite[2]);
        }
        write(name, dat.toByteArray());
    }

    // /txt: identical words share one entry; "\n" is a word of the escape alone, which ends its line;
    // {TYPE} and {VERSION} are the about text's placeholders that the loader writes into
    static void text(String[] strings, String charset) throws IOException {
        int glyphs = charset.length();
        byte escape = (byte) (glyphs - 1);
        Map<String, Integer> words = new LinkedHashMap<>();
        List<List<Integer>> refs = new ArrayList<>();
        for (String s : strings) {
            List<Integer> ids = new ArrayList<>();
            for (String word : s.split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                word = word.replace("{TYPE}", "__________").replace("{VERSION}", "________");
                words.putIfAbsent(word, words.size());
                ids.add(words.get(word));
            }
            refs.add(ids);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        int glyphBytes = 0;
        int wordRefs = 0;
        for (String word : words.keySet()) {
            b.writeByte(word.length());
            for (char c : word.toCharArray()) {
                int glyph = c == '\n' ? escape : charset.indexOf(c);
                if (glyph < 0) {
                    throw new IllegalStateException("no glyph for " + c);
                }
                b.writeByte(glyph);
            }
            glyphBytes += word.length();
        }
        for (List<Integer> r : refs) {
            b.writeByte(r.size());
            for (int id : r) {
                b.writeShort(id);
            }
            wordRefs += r.size();
        }
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(txt);
        t.writeByte(glyphs);
        t.writeShort(strings.length);
        t.writeShort(wordRefs);
        t.writeShort(words.size());
        t.writeShort(glyphBytes);
        t.write(body.toByteArray());
        write("txt", txt.toByteArray());
        ByteArrayOutputStream abc = new ByteArrayOutputStream();
        abc.write(0xff);
        abc.write(0xfe);
        for (char c : charset.toCharArray()) {
            abc.write(c & 0xff);
            abc.write(c >> 8);
        }
        write("abc", abc.toByteArray());
    }

    // a tenth of a second of silence, 8 kHz, 8-bit mono
    static void silence(String name) throws IOException {
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(wav);
        w.writeBytes("RIFF");
        w.writeInt(Integer.reverseBytes(36 + samples));
        w.writeBytes("WAVEfmt ");
        w.writeInt(Integer.reverseBytes(16));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeInt(Integer.reverseBytes(8000));
        w.writeInt(Integer.reverseBytes(8000));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 8));
        w.writeBytes("data");
        w.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            w.writeByte(0x80);
        }
        write(name, wav.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}

// The string table by id (../shared/GAME.md): language names, countries, then 47 strings a language.
class Texts {
    static final String[] LANGUAGES = {"English", "Deutsch", "Français", "Español", "Italiano", "Português"};

    static final String[] COUNTRIES = {
        "Afghanistan", "Albania", "Algeria", "Andorra", "Angola", "Argentina", "Armenia", "Australia", "Austria",
        "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Belarus", "Belgium", "Belize", "Benin",
        "Bhutan", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "Burkina Faso", "Burundi",
        "Cambodia", "Cameroon", "Canada", "Cape Verde", "Chad", "Chile", "China", "Colombia", "Congo",
        "Costa Rica", "Croatia", "Cuba", "Cyprus", "Czech Republic", "Denmark", "Djibouti", "Dominica",
        "Ecuador", "Egypt", "El Salvador", "Eritrea", "Estonia", "Ethiopia", "Fiji", "Finland", "France",
        "Gabon", "Gambia", "Georgia", "Germany", "Ghana", "Greece", "Guatemala", "Guinea", "Guyana",
        "Haiti", "Honduras", "Hong Kong", "Hungary", "Iceland", "India", "Indonesia", "Iran", "Iraq",
        "Ireland", "Israel", "Italy", "Ivory Coast", "Jamaica", "Japan", "Jordan", "Kazakhstan", "Kenya",
        "Korea", "Kuwait", "Kyrgyzstan", "Laos", "Latvia", "Lebanon", "Lesotho", "Liberia", "Libya",
        "Liechtenstein", "Lithuania", "Luxembourg", "Madagascar", "Malawi", "Malaysia", "Maldives", "Mali",
        "Malta", "Mauritania", "Mauritius", "Mexico", "Moldova", "Monaco", "Mongolia", "Montenegro", "Morocco",
        "Mozambique", "Namibia", "Nepal", "Netherlands", "New Zealand", "Nicaragua", "Niger", "Nigeria",
        "Norway", "Oman", "Pakistan", "Panama", "Paraguay", "Peru", "Philippines", "Poland", "Portugal",
        "Qatar", "Romania", "Russia", "Rwanda", "San Marino", "Saudi Arabia", "Senegal", "Serbia", "Singapore",
        "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sudan", "Sweden", "Switzerland", "Syria",
        "Taiwan", "Thailand", "Tunisia", "Turkey", "Ukraine", "United Kingdom", "United States", "Uruguay",
        "Venezuela", "Vietnam", "Zambia",
    };

    // 158 splash, 159-165 main menu, 166-167 gender, 168-170 game menu, 171-182 settings, 183 unused,
    // 184-188 form, 189-194 sending, 195-197 catch game, 198-199 form messages, 200 about, 201 slot
    // score, 202 saving, 203 quit, 204 unused
    static final String[][] UI = {
        {"Press any key", "New pet", "Continue", "Send score", "Settings", "More games", "About", "Exit",
            "Male", "Female", "Back", "Settings", "Quit", "Language", "Sound: on", "Sound: off", "Music: on",
            "Music: off", "Vibration: on", "Vibration: off", "Volume: 1", "Volume: 2", "Volume: 3",
            "Volume: 4", "Volume: 5", "", "Name", "Gender", "Country", "Description", "OK",
            "Sending your pet to the high score table...", "Your pet has been sent! \n \n \n \n \n",
            "Thank you for playing! You can send your pet again at any time.", "Message from the server:",
            "Your pet's ID:", "Sending failed. Please try again later.", "Well done!", "You caught:", "Game over",
            "Replace the saved pet with a new one?", "Please fill in every field.",
            "This virtual {TYPE} pet version {VERSION} \n \n Look after your pet every day: feed it, play"
                + " with it, let it sleep at night and take it for walks on the four maps, where food and"
                + " coins turn up every hour. \n \n A pet that is left alone for too long falls ill, and in"
                + " the end it dies. \n \n Keys: the arrows or 2, 4, 6 and 8 move, fire or 5 chooses, the"
                + " left soft key says yes and the right soft key goes back. \n \n Send your pet to the high"
                + " score table to see how it does against the others.",
            "Won", "Saving...", "Quit the game?", ""},
        {"Beliebige Taste drücken", "Neues Tier", "Weiter", "Punkte senden", "Einstellungen", "Mehr Spiele",
            "Über", "Beenden", "Männlich", "Weiblich", "Zurück", "Einstellungen", "Beenden", "Sprache",
            "Ton: an", "Ton: aus", "Musik: an", "Musik: aus", "Vibration: an", "Vibration: aus",
            "Lautstärke: 1", "Lautstärke: 2", "Lautstärke: 3", "Lautstärke: 4", "Lautstärke: 5", "", "Name",
            "Geschlecht", "Land", "Beschreibung", "OK", "Dein Tier wird an die Bestenliste gesendet...",
            "Dein Tier wurde gesendet! \n \n \n \n \n",
            "Danke fürs Spielen! Du kannst dein Tier jederzeit wieder senden.",
            "Nachricht vom Server:", "Die ID deines Tieres:", "Senden fehlgeschlagen. Bitte später erneut.",
            "Gut gemacht!", "Gefangen:", "Spiel vorbei", "Das gespeicherte Tier durch ein neues ersetzen?",
            "Bitte fülle alle Felder aus.",
            "Dein virtuelles Tier {TYPE} Version {VERSION} \n \n Kümmere dich jeden Tag um dein Tier:"
                + " füttere es, spiele mit ihm, lass es nachts schlafen und geh mit ihm auf den vier Karten"
                + " spazieren, wo jede Stunde Futter und Münzen auftauchen. \n \n Ein Tier, das zu lange allein"
                + " bleibt, wird krank und stirbt am Ende. \n \n Tasten: die Pfeile oder 2, 4, 6 und 8"
                + " bewegen, Feuer oder 5 wählt, die linke Softtaste sagt ja und die rechte geht zurück."
                + " \n \n Schick dein Tier an die Bestenliste und sieh, wie es gegen die anderen abschneidet.",
            "Gew.", "Speichern...", "Spiel beenden?", ""},
        {"Appuyez sur une touche", "Nouvel animal", "Continuer", "Envoyer le score", "Réglages",
            "Autres jeux", "À propos", "Quitter", "Mâle", "Femelle", "Retour", "Réglages", "Quitter", "Langue",
            "Son: oui", "Son: non", "Musique: oui", "Musique: non", "Vibreur: oui", "Vibreur: non",
            "Volume: 1", "Volume: 2", "Volume: 3", "Volume: 4", "Volume: 5", "", "Nom", "Sexe", "Pays",
            "Description", "OK", "Envoi de votre animal au tableau des scores...",
            "Votre animal a été envoyé! \n \n \n \n \n",
            "Merci d'avoir joué! Vous pouvez renvoyer votre animal à tout moment.",
            "Message du serveur:", "L'ID de votre animal:", "L'envoi a échoué. Réessayez plus tard.", "Bravo!",
            "Vous avez attrapé:", "Partie terminée", "Remplacer l'animal sauvegardé par un nouveau?",
            "Veuillez remplir tous les champs.",
            "Votre animal virtuel {TYPE} version {VERSION} \n \n Occupez-vous de votre animal chaque jour:"
                + " nourrissez-le, jouez avec lui, laissez-le dormir la nuit et promenez-le sur les quatre"
                + " cartes, où de la nourriture et des pièces apparaissent chaque heure. \n \n Un animal laissé"
                + " seul trop longtemps tombe malade et finit par mourir. \n \n Touches: les flèches ou 2, 4, 6"
                + " et 8 déplacent, feu ou 5 choisit, la touche gauche dit oui et la droite revient. \n \n"
                + " Envoyez votre animal au tableau des scores pour le comparer aux autres.",
            "Gain", "Sauvegarde...", "Quitter le jeu?", ""},
        {"Pulsa una tecla", "Nueva mascota", "Continuar", "Enviar puntos", "Ajustes", "Más juegos",
            "Acerca de", "Salir", "Macho", "Hembra", "Volver", "Ajustes", "Salir", "Idioma", "Sonido: sí",
            "Sonido: no", "Música: sí", "Música: no", "Vibración: sí", "Vibración: no", "Volumen: 1",
            "Volumen: 2", "Volumen: 3", "Volumen: 4", "Volumen: 5", "", "Nombre", "Sexo", "País",
            "Descripción", "OK", "Enviando tu mascota a la tabla de récords...",
            "¡Tu mascota ha sido enviada! \n \n \n \n \n",
            "¡Gracias por jugar! Puedes volver a enviar tu mascota cuando quieras.",
            "Mensaje del servidor:", "El ID de tu mascota:", "Error al enviar. Inténtalo más tarde.",
            "¡Muy bien!", "Has atrapado:", "Fin del juego", "¿Sustituir la mascota guardada por una nueva?",
            "Rellena todos los campos.",
            "Tu mascota virtual {TYPE} versión {VERSION} \n \n Cuida de tu mascota cada día: dale de comer,"
                + " juega con ella, déjala dormir por la noche y llévala de paseo por los cuatro mapas, donde"
                + " aparecen comida y monedas cada hora. \n \n Una mascota que se queda sola demasiado tiempo"
                + " enferma y al final muere. \n \n Teclas: las flechas o 2, 4, 6 y 8 mueven, fuego o 5 elige,"
                + " la tecla izquierda dice sí y la derecha vuelve. \n \n Envía tu mascota a la tabla de"
                + " récords para ver cómo le va frente a las demás.",
            "Gana", "Guardando...", "¿Salir del juego?", ""},
        {"Premi un tasto", "Nuovo cucciolo", "Continua", "Invia punteggio", "Impostazioni", "Altri giochi",
            "Informazioni", "Esci", "Maschio", "Femmina", "Indietro", "Impostazioni", "Esci", "Lingua",
            "Suono: sì", "Suono: no", "Musica: sì", "Musica: no", "Vibrazione: sì", "Vibrazione: no",
            "Volume: 1", "Volume: 2", "Volume: 3", "Volume: 4", "Volume: 5", "", "Nome", "Sesso", "Paese",
            "Descrizione", "OK", "Invio del cucciolo alla classifica...",
            "Il tuo cucciolo è stato inviato! \n \n \n \n \n",
            "Grazie per aver giocato! Puoi inviare di nuovo il tuo cucciolo quando vuoi.",
            "Messaggio dal server:", "L'ID del tuo cucciolo:", "Invio non riuscito. Riprova più tardi.",
            "Bravo!", "Hai preso:", "Fine del gioco", "Sostituire il cucciolo salvato con uno nuovo?",
            "Compila tutti i campi.",
            "Il tuo cucciolo virtuale {TYPE} versione {VERSION} \n \n Prenditi cura del tuo cucciolo ogni"
                + " giorno: dagli da mangiare, gioca con lui, lascialo dormire di notte e portalo a spasso"
                + " sulle quattro mappe, dove ogni ora compaiono cibo e monete. \n \n Un cucciolo lasciato"
                + " solo troppo a lungo si ammala e alla fine muore. \n \n Tasti: le frecce o 2, 4, 6 e 8"
                + " muovono, fuoco o 5 sceglie, il tasto sinistro dice sì e il destro torna indietro. \n \n"
                + " Invia il tuo cucciolo alla classifica per vedere come se la cava con gli altri.",
            "Vinci", "Salvataggio...", "Uscire dal gioco?", ""},
        {"Prima uma tecla", "Novo animal", "Continuar", "Enviar pontos", "Definições", "Mais jogos", "Sobre",
            "Sair", "Macho", "Fêmea", "Voltar", "Definições", "Sair", "Idioma", "Som: sim", "Som: não",
            "Música: sim", "Música: não", "Vibração: sim", "Vibração: não", "Volume: 1", "Volume: 2",
            "Volume: 3", "Volume: 4", "Volume: 5", "", "Nome", "Sexo", "País", "Descrição", "OK",
            "A enviar o teu animal para a tabela de pontos...", "O teu animal foi enviado! \n \n \n \n \n",
            "Obrigado por jogares! Podes voltar a enviar o teu animal quando quiseres.", "Mensagem do servidor:",
            "O ID do teu animal:", "O envio falhou. Tenta mais tarde.", "Muito bem!", "Apanhaste:",
            "Fim do jogo", "Substituir o animal guardado por um novo?", "Preenche todos os campos.",
            "O teu animal virtual {TYPE} versão {VERSION} \n \n Cuida do teu animal todos os dias: dá-lhe"
                + " de comer, brinca com ele, deixa-o dormir à noite e leva-o a passear pelos quatro mapas,"
                + " onde aparecem comida e moedas a cada hora. \n \n Um animal deixado sozinho durante muito"
                + " tempo adoece e acaba por morrer. \n \n Teclas: as setas ou 2, 4, 6 e 8 movem, fogo ou 5"
                + " escolhe, a tecla esquerda diz sim e a direita volta. \n \n Envia o teu animal para a"
                + " tabela de pontos para ver como se sai contra os outros.",
            "Ganho", "A guardar...", "Sair do jogo?", ""},
    };

    static String[] all() {
        if (COUNTRIES.length != 151) {
            throw new IllegalStateException(COUNTRIES.length + " countries");
        }
        String[] all = new String[440];
        System.arraycopy(LANGUAGES, 0, all, 0, 6);
        System.arraycopy(COUNTRIES, 0, all, 6, 151);
        all[157] = "";
        for (int n = 0; n < 6; n++) {
            if (UI[n].length != 47) {
                throw new IllegalStateException("language " + n + " has " + UI[n].length + " strings");
            }
            System.arraycopy(UI[n], 0, all, 158 + 47 * n, 47);
        }
        return all;
    }
}
