package lorvavia.core;

/**
  Callback that receives a number, a label and a long value.
  */
public interface BalanceCallback extends ErrorCallback
  {
  void onTimedEvent (int eventLength, String label, long eventId);
  }
