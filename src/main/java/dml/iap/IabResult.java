package dml.iap;

/**
 * Outcome of a billing call: the store's response code (0 is success) and a message for the game.
 */
public class IabResult
{
  final int response;
  final String message;

  public IabResult(int response, String message)
  {
    this.response = response;
    this.message = message;
  }

  public int getResponse()
  {
    return response;
  }

  public String getMessage()
  {
    return message;
  }

  /**
   * Only response 0 counts as success; a user cancel (1) is a failure too.
   */
  public boolean isSuccess()
  {
    return response == IabHelper.RESULT_OK;
  }

  public boolean isFailure()
  {
    return !isSuccess();
  }
}
