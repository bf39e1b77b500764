package host;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  Parcelable form of EncryptedString
 */
public class ParcelableAppString extends EncryptedString implements Parcelable{

   public ParcelableAppString(String value){
      super(value);
   }

   public ParcelableAppString(){
      super();
   }

   @Override
   public int describeContents(){
      return 0;
   }


   public ParcelableAppString(Parcel in){
      // read the already encrypted value
      withEncryptedValue(in.readString());
   }

   @Override
   public void writeToParcel(Parcel parcel, int i){
      parcel.writeString(getEncryptedValue());
   }


   public static final Parcelable.Creator<ParcelableAppString> CREATOR = new Parcelable.Creator<ParcelableAppString>() {
      /**
       *  Create a ParcelableAppString from 'parcel'
       */
      @Override
      public ParcelableAppString createFromParcel(Parcel parcel) {
         return new ParcelableAppString(parcel);
      }

      /**
       *  Create an array of ParcelableAppStrings of size 'size'
       */
      @Override
      public ParcelableAppString[] newArray(int size) {
         return new ParcelableAppString[size];
      }
   };

}
