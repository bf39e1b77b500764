package lorvavia.core;

import java.util.ArrayList;

/**
  Callback that receives debit card, merchant, check scan and account data.
  */
public interface ReportCallback extends ErrorCallback
  {
  void onAccounts (
      boolean hasDebitCard,
      ArrayList<DebitCard> debitCards,
      ArrayList<MerchantEntry> transactionHistory,
      boolean dcAvailable,
      boolean ddAvailable,
      AlvoVik.CheckScanAccount[] checkScanAccounts,
      boolean csAvailable,
      IbAccount[] ibAccounts);
  }
