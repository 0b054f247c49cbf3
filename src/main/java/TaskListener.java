/**
 * Callbacks through which a background task reports its start, its completion or its failure with
 * the exception.
 */
interface TaskListener
{
  void onError(Exception error);
  
  void onEnd();
  
  void onBegin();
}
