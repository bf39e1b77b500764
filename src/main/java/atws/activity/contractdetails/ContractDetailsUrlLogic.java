/*
 * URL rules for the contract-details web app. The account and conid are injected by REPLACE, and
 * the conid is parsed from the container's conidEx string. The context parameter is injected only
 * when isSectionSupported is true, and its value is getSectionCode. Both default to off and null
 * here.
 */
package atws.activity.contractdetails;

import app.contract3.ComboContract;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebRequestParams;

public class ContractDetailsUrlLogic extends RestWebAppUrlLogic {
   public ContractDetailsUrlLogic( final WebRequestParams params, RestWebAppUrlLogic.WebAppContainer webAppData ) {
      super( params, webAppData );
   }

   @Override
   public UrlParamInjectMethod getAccountInjectMethod() {
      return UrlParamInjectMethod.REPLACE;
   }

   @Override
   public UrlParamInjectMethod getConidInjectMethod() {
      return UrlParamInjectMethod.REPLACE;
   }

   /**
    * Parses the conidEx string to get the conid. If the container data is missing, it logs the gap
    * and returns null.
    */
   @Override
   public Integer getConid() {
      if (webAppData != null) {
         return new ComboContract( webAppData.getConidExStr() ).getConId();
      } else {
         ContractDetailsActUtils.logMissedConidEx( source, "Webapp init data was not initialized" );
         return null;
      }
   }

   @Override
   public boolean injectsAccount() {
      return true;
   }

   /**
    * The code of the contract details section the page shows; null when the page is not a
    * section.
    */
   public String getSectionCode() {
      return null;
   }

   public boolean isSectionSupported() {
      return false;
   }

   /**
    * Turning on section support also sends getSectionCode as the context. A subclass should
    * override both together.
    */
   @Override
   public boolean injectsContext() {
      return isSectionSupported();
   }

   @Override
   public String getContext() {
      return getSectionCode();
   }

}
