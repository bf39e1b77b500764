package lorvavia.core;

/**
  Callback that receives a single text message.
  */
public interface HelpCallback extends ErrorCallback
  {
  void onMessage (String label);
  }
