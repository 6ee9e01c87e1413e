/*
 * Shows the account's invoices as a list of InvoiceView rows and opens a chosen invoice as a PDF.
 * After the activity is created it takes the shared AccountModel from SupportActivity and fills
 * the list. While started it is the model's invoice callback, so each update rebuilds the rows. A
 * row's View PDF button leads to onViewPDFButtonPressed, which disables the button, fetches the
 * invoice through IiClient, decodes the Base-64 body to a file in app-specific external storage
 * and hands a FileProvider content URI to a PDF viewer. The async callbacks check mActive before
 * touching views or the activity.
 */
package au.net.jalrimex.support.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.DeviceProfile;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.InvoiceView;

import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.net.SocketTimeoutException;

import org.apache.http.Header;

public class InvoiceFragment extends TrackedFragment implements AccountModel.OnInvoiceUpdateListener {
    /**
     * True between onStart and onStop. The async PDF callbacks check it so they don't touch views
     * or resources after the fragment has stopped.
     */
    private boolean mActive = false;
    /**
     * Log tag shared by every log call in this class, including those inside the anonymous
     * response handler.
     */
    static final String TAG = "jalrimex-support:InvoiceFragment";
    /**
     * Taken from SupportActivity in onActivityCreated and null until then, so onStart and
     * setInvoices rely on that callback having already run.
     */
    AccountModel mAccountModel = null;
    /**
     * Holds the InvoiceView rows; set in onCreateView, then emptied and refilled by setInvoices.
     */
    LinearLayout mLinearLayout = null;

    public static InvoiceFragment newInstance() {
        InvoiceFragment fragment = new InvoiceFragment();
        return fragment;
    }

    /**
     * Tells the host which section is showing; the cast assumes the host is always a
     * SupportActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
	   ((SupportActivity) activity).onSectionAttached(SupportActivity.kInvoices);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountModel = ((SupportActivity) getActivity()).getAccountModel();
        // First fill of the list; later fills come from onInvoiceUpdate.
        setInvoices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   View rootView = inflater.inflate(R.layout.fragment_invoices, container, false);
        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.invoice_linearlayout);
        // Row size changes are animated only on devices whose profile reports the needed animation
        // API.
        if (DeviceProfile.supportsAnimationApi16()) {
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            mLinearLayout.setLayoutTransition(transition);
        }
    	   return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mActive = true;
        // The model calls back only while started. Clearing it in onStop stops updates reaching a
        // fragment whose views may be gone.
        mAccountModel.setInvoiceUpdateCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActive = false;
        mAccountModel.setInvoiceUpdateCallback(null);
    }

    @Override
    public void onInvoiceUpdate(AccountModel accountModel) {
        Log.d(TAG, "onInvoiceUpdateListener");
        setInvoices();
    }

    // Rebuilds the invoice views on the UI thread
    void setInvoices() {
        final InvoiceFragment that = this;
        // Posting to the UI thread lets a rebuild be triggered from any thread, because the views
        // are only touched inside the Runnable.
        getActivity().runOnUiThread(new Runnable() {
           public void run() {
               InvoiceView iv;
               // The list is rebuilt from the model's current invoices rather than diffed, so an
               // empty list leaves the container empty.
               mLinearLayout.removeAllViews();
               for (IiJson.Invoice invoice : mAccountModel.getInvoiceList()) {
                   // Each row receives this fragment through that, because inside the Runnable
                   // this refers to the Runnable.
                   iv = new InvoiceView(getActivity(), that);
                   iv.setInvoice(invoice);
                   mLinearLayout.addView(iv);
               }
           }
        });
    }

    /*
     * Download the invoice as a PDF as Base-64, open it in a 
     * PDF viewer
     */
    public void onViewPDFButtonPressed(final Button button, final IiJson.Invoice invoice) {
        SupportApp.getInstance().reportButtonEvent("View PDF (Android)");
        // The OID also names the saved file, so an invoice with OID 1234 is written as 1234.pdf.
        final String oid = Long.toString(invoice.OID);
        final String external = Integer.toString(invoice.external);
        final String token = mAccountModel.getToken();

        // The button stays disabled until restoreButton runs in a success or failure callback,
        // which blocks repeat requests while one is pending.
        button.setEnabled(false);
        button.setText("Loading");

        IiClient client = new IiClient();
        client.getInvoice(oid, external, token, new TextHttpResponseHandler() {

            void restoreButton() {
                // After onStop getResources may fail, so the button is left as it is.
                if (!mActive)
                    return;
                button.setText(getResources().getString(R.string.invoice_view_pdf));
                button.setEnabled(true);
            }

            File savePDF(String invoiceNumber, byte[] bytes) {
                if (!mActive)
                    return null;
                File filesDir = getActivity().getExternalFilesDir(null);
                File pdfFile = new File(filesDir, invoiceNumber);
                String state = Environment.getExternalStorageState();
                // Returns null if the fragment has stopped, external storage isn't mounted or
                // Helper.writeToStream reports failure; the file is returned only when both checks
                // pass.
                return state.equals(Environment.MEDIA_MOUNTED) && Helper.writeToStream(pdfFile, bytes) ? pdfFile : null;
            }

        	   @Override
        	   public void onSuccess(int statusCode, Header[] headers, String response) {
                if (!mActive)
                    return;
            		Log.d(TAG, "onViewPDFButtonPressed success " + external + " : " + response);
                // The button is restored before parsing, so it is enabled again even if the body
                // turns out to be invalid.
                restoreButton();
            		IiJson.GetInvoiceCall call = IiJson.readValue(response, IiJson.GetInvoiceCall.class);
                try {
                    // Flag 0 is Base64.DEFAULT. A malformed Base-64 string, or a null call or data
                    // field, throws here and is reported by the catch below as an invalid PDF.
                    byte[] decoded = Base64.decode(call.response.data, 0);
                    File savedPDFFile = savePDF(oid + ".pdf", decoded);
                    if (savedPDFFile != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The authority is the package name plus .provider, which must match a
                        // FileProvider declared for the app, and the file must lie under a path
                        // that provider exposes.
                        Uri contentUri = FileProvider.getUriForFile(
                                getActivity(),
                                getContext().getPackageName() + ".provider",
                                savedPDFFile);
                        intent.setDataAndType(contentUri, "application/pdf");
                        // NO_HISTORY keeps the viewer off the back stack once the user leaves it;
                        // the read grant lets the viewer open the content URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Error saving PDF to external storage", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Invalid PDF returned by server", Toast.LENGTH_LONG).show();
                }
        	   }

        	   @Override
        	   public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // Unlike onSuccess, this restores the button before its own mActive check;
                // restoreButton does that check itself.
                restoreButton();
        		Log.e(TAG, "onViewPDFButtonPressed error response " + e);
                // Once stopped, the fragment may have no activity to show a message in.
                if (!mActive)
                    return;
        		String msg;
        		// A timeout gets a retry hint; any other throwable is shown by its toString.
        		if (e instanceof SocketTimeoutException)
        		    msg = "Server timeout, try again";
        		else
        		    msg = "Network error: " + e.toString();
        		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        	   }
        });
    }

    @Override
    public String getTrackedName() {
        return "Invoice List";
    }
}
