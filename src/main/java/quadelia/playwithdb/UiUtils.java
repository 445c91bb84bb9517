package quadelia.playwithdb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class UiUtils {
    /**
     * Holds only the most recently shown dialog; opening another one first closes the earlier
     * one, and hideLoadingDialog closes it and lets go of it.
     */
    public static Dialog loadingDialog;
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable=true;
        NetworkInfo networkInfo=null;
        try{
            // If looking up the connectivity service fails, networkInfo stays null and the method
            // reports no network.
            networkInfo= ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        }catch(Exception e){

        }
        if (networkInfo == null || !networkInfo.isConnected()) {
            isNetworkAvailable = false;

        }


        return isNetworkAvailable;
    }
    public static void showToast(Context context, String msg){
        try{
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }catch(Exception e){

        }
    }
    public static void showLoadingDialog(final Context context) {
        try {


            // The context must be an Activity; any other context causes a ClassCastException,
            // which is caught and printed.
            if (!((Activity)context).isFinishing()) {
                hideLoadingDialog();
                LayoutInflater inflater = LayoutInflater.from(context);

                View alertLayout = inflater.inflate(R.layout.popup_loading, null);
                loadingDialog = new Dialog(context, android.R.style.Theme_Translucent);

                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(alertLayout);
                loadingDialog.setCancelable(true);
                // The finishing check is repeated right before show(), since the activity could
                // start finishing while the dialog is being built.
                if(!((Activity)context).isFinishing()) {
                    loadingDialog.show();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void hideLoadingDialog() {

        try{
            if(loadingDialog!=null && loadingDialog.isShowing())
                loadingDialog.dismiss();


        }catch(Throwable e){
            e.printStackTrace();
        }
        loadingDialog = null;
    }


}
