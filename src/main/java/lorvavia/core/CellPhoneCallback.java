package lorvavia.core;

/**
  Callback that receives two flags and a serial.
  */
public interface CellPhoneCallback extends ErrorCallback
  {
  void onStatus (boolean success, boolean isTeach, String serial);
  }
