package host;

/**
 * Static holder of the application host and state
 *
 */
public class AppContext {
   public static AppHost host;
   public static AppState state;

   public static void setHost(AppHost value){
      host = value;
   }

   public static AppHost getHost(){
      return host;
   }

   public static void setState(AppState value){
      state = value;
   }

   public static AppState getState(){
      return state;
   }

}
