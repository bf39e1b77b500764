package lorvavia.core;

/**
  Callback that receives a DataDeliveryResult.
  */
public interface DataReadCallback extends ErrorCallback
  {
  void onReply (final DataDeliveryResult data);
  }
