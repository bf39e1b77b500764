package lorvavia.core;

/**
  Callback that receives a flag and a message.
  */
public interface AuthorizeCallback extends ErrorCallback
  {
  void onFlag (boolean success, String message);
  }
