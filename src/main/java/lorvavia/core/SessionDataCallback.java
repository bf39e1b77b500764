package lorvavia.core;

/**
  Callback that receives a pair of strings.
  */
public interface SessionDataCallback extends ErrorCallback
  {
  void onResult (String data, String pairValue);
  }
