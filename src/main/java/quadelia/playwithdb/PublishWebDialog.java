package quadelia.playwithdb;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.models.CurrencySymbol;

public class PublishWebDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener{
    private ImageView viewButton;
    private TextView linkText, headerText;
    private ImageView copyButton, shareButton;
    private PublishListener listener;
    private boolean isPublic;
    private Button cancelButton, publishButton;
    private com.google.firebase.functions.FirebaseFunctions functions;
    private String tableKey, link;
    private LinearLayout copyShareLayout, buttonsLayout;



    private LinearLayout currencyLayout, separatorLayout, formatLayout, advanceOptionButton;
    private TextView numberFormatText, separatorText;
    private List<String> separatorOptions = new ArrayList<>();
    private int separatorIndex;
    private boolean lacsUnsupported;
    private SharedPreferences prefs;
    private String currency, language;

    private DatabaseReference tableRef;
    private com.google.firebase.database.ValueEventListener currencyListener, languageListener;

    public static PublishWebDialog newInstance(String tableKey, boolean isPublic) {
        Bundle args = new Bundle();
        args.putBoolean("isPublic", isPublic);
        args.putString("tableKey", tableKey);
        PublishWebDialog fragment = new PublishWebDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public interface PublishListener {
        void setPublic(boolean isPublic);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PublishListener, or this cast throws
        // ClassCastException.
        listener = (PublishListener) context;
    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        // An IllegalStateException here is swallowed, so show never throws; in that case the
        // dialog just does not appear.
        try {
            androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignored: the dialog is simply not shown
        }
    }

    CurrencySymbol currencySymbols[] = {
            new CurrencySymbol("$", "dollar sign"),
            new CurrencySymbol("₹", "INDIAN RUPEE SIGN"),
            new CurrencySymbol("₨", "RUPEE SIGN"),
            new CurrencySymbol("€", "EURO SIGN"),
            new CurrencySymbol("¢", "cent sign"),
            new CurrencySymbol("£", "pound sign"),
            new CurrencySymbol("¥", "yen sign"),
            new CurrencySymbol("₺", "TURKISH LIRA SIGN"),
            new CurrencySymbol("₠", "EURO-CURRENCY SIGN"),
            new CurrencySymbol("₣", "FRENCH FRANC SIGN"),
            new CurrencySymbol("₤", "LIRA SIGN"),
            new CurrencySymbol("₥", "MILL SIGN"),
            new CurrencySymbol("₦", "NAIRA SIGN"),
            new CurrencySymbol("₧", "PESETA SIGN"),
            new CurrencySymbol("₩", "WON SIGN"),
            new CurrencySymbol("₪", "NEW SHEQEL SIGN"),
            new CurrencySymbol("₫", "DONG SIGN"),
            new CurrencySymbol("₭", "KIP SIGN"),
            new CurrencySymbol("₮", "TUGRIK SIGN"),
            new CurrencySymbol("₯", "DRACHMA SIGN"),
            new CurrencySymbol("₰", "GERMAN PENNY SIGN"),
            new CurrencySymbol("₱", "PESO SIGN"),
            new CurrencySymbol("₲", "GUARANI SIGN"),
            new CurrencySymbol("₳", "AUSTRAL SIGN"),
            new CurrencySymbol("₴", "HRYVNIA SIGN"),
            new CurrencySymbol("₵", "CEDI SIGN"),
            new CurrencySymbol("₶", "LIVRE TOURNOIS SIGN"),
            new CurrencySymbol("₷", "SPESMILO SIGN"),
            new CurrencySymbol("₸", "TENGE SIGN"),
            new CurrencySymbol("ƒ", "latin small letter f with hook"),
            new CurrencySymbol("฿", "thai currency symbol baht"),
            new CurrencySymbol("元", "cjk unified ideograph-5143"),
            new CurrencySymbol("円", "cjk unified ideograph-5186"),
            new CurrencySymbol("圆", "cjk unified ideograph-5706"),
            new CurrencySymbol("圓", "cjk unified ideograph-5713"),
            new CurrencySymbol("\uFDFC", "rial sign"),
            new CurrencySymbol("₡", "COLON SIGN"),
            new CurrencySymbol("₢", "CRUZEIRO SIGN")
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        functions = com.google.firebase.functions.FirebaseFunctions.getInstance();
        tableKey = getArguments().getString("tableKey");
        isPublic = getArguments().getBoolean("isPublic");

        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Options are added in loop order 0 to 3, not case order, so list positions match the
        // indices saved under "separator" (0 phone default, 1 million, 2 lacs, 3 ten thousand).
        for (int i = 0; i < 4; i++) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            switch (i) {
                // Grouping every four digits, 100000000 renders as 1,0000,0000 where the locale
                // groups with commas.
                case 3:    // Ten Thousand Format
                    ((DecimalFormat)numberFormat).setGroupingSize(4);
                    separatorOptions.add(numberFormat.format(100000000L) + " (" + getString(R.string.ten_thou_format) + ")");
                    break;
                case 1:    // Million format
                    ((DecimalFormat)numberFormat).setGroupingSize(3);
                    separatorOptions.add(numberFormat.format(1000000L) + " (" + getString(R.string.million_format) + ")");
                    break;
                case 0:    // Phone default format
                    separatorOptions.add(getString(R.string.phone_default));
                    break;
                case 2:    // Lacs Format
                    try {
                        ((DecimalFormat) numberFormat).applyLocalizedPattern("#,##,##0");
                        separatorOptions.add(numberFormat.format(1000000L) + " (" + getString(R.string.lacs_format) + ")");
                    } catch (IllegalArgumentException iae) {
                        //Lacs formatting not supported, adjust the options
                        lacsUnsupported = true;

                    }
                    break;
            }
        }

        // The saved index always counts all four options, even when lacs is missing from the list.
        separatorIndex = prefs.getInt("separator", 0);

        currency = prefs.getString("currency", "$");

        // Without lacs the list holds three entries, so saved indices above 1 shift down by one to
        // point at the same option. For example, a saved 3 (ten thousand) shows at position 2.
        // Skipping this would read past the end of the list.
        if(lacsUnsupported && separatorIndex > 1) {
            --separatorIndex;
        }


        tableRef = FirebaseDatabase.getInstance().getReference().child("tables").child(tableKey);

        // The currency callback only logs the value; the shown currency comes from preferences.
        currencyListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                Log.d("PublishWebDialog", "currency: " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError cancel) {

            }
        };

        languageListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                Log.d("PublishWebDialog", "language: " + dataSnapshot.getValue());
                // With no language stored on the table, the saved preference is used, and "en-US"
                // if that is unset too.
                language = dataSnapshot.getValue(String.class);
                if (language == null) {
                    language = prefs.getString("language", "en-US");
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError cancel) {

            }
        };

        // Both listeners are registered per table key and detached in onDestroy.
        App.tablesRef.child(tableKey).child("currency").addListenerForSingleValueEvent(currencyListener);
        App.tablesRef.child(tableKey).child("language").addListenerForSingleValueEvent(languageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listeners are detached so their callbacks do not run after the dialog is gone.
        if(currencyListener != null) {
            tableRef.child("currency").removeEventListener(currencyListener);
        }

        if(languageListener != null) {
            tableRef.child("language").removeEventListener(languageListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist by now because onCreateView has already run. The link is built from the
        // table key alone.
        link = "https://sheets.example/public/" + tableKey;
        linkText.setText(link);
        // Copy, share and the link only make sense once the table is public, so they are hidden
        // otherwise.
        if(isPublic) {
            copyShareLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            headerText.setText(getString(R.string.make_private_info));
            publishButton.setText(getString(R.string.make_private));
            linkText.setVisibility(View.VISIBLE);
        } else {
            copyShareLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            headerText.setText(getString(R.string.make_public_info));
            publishButton.setText(getString(R.string.make_public));
            linkText.setVisibility(View.GONE);
        }

        numberFormatText.setText(currency);
        separatorText.setText(separatorOptions.get(separatorIndex));
        // Format options start collapsed; the advanced option button toggles them.
        formatLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.table_ispublic, null);
        currencyLayout = v.findViewById(R.id.currency_public_id);
        formatLayout = v.findViewById(R.id.currency_format_ll);
        separatorLayout = v.findViewById(R.id.sep_public_id);
        numberFormatText = v.findViewById(R.id.text_number_format_id);
        separatorText = v.findViewById(R.id.text_separator_id);
        advanceOptionButton = v.findViewById(R.id.advance_option_format);
        headerText = v.findViewById(R.id.ispublic_header);
        linkText = v.findViewById(R.id.ispublic_link);
        copyButton = v.findViewById(R.id.isPublic_copy);
        shareButton = v.findViewById(R.id.isPublic_share);
        viewButton = v.findViewById(R.id.isPublic_view);
        cancelButton = v.findViewById(R.id.ispublic_cancel);
        publishButton = v.findViewById(R.id.ispublic_publish);
        copyShareLayout = v.findViewById(R.id.ispublic_copy_share_ll);
        buttonsLayout = v.findViewById(R.id.ispublic_buttons_ll);

        viewButton.setOnClickListener(this);
        linkText.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        separatorLayout.setOnClickListener(this);
        currencyLayout.setOnClickListener(this);
        advanceOptionButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sep_public_id:

                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.thousand_separator)
                        .items(separatorOptions).alwaysCallSingleChoiceCallback()
                        .itemsCallbackSingleChoice(separatorIndex, (dialog, itemView, which, text) -> {
                            separatorText.setText(separatorOptions.get(which));
                            // Reverses the shift made in onCreate: a list position above 1 maps
                            // back to the four-option index. For example, position 2 without lacs
                            // is stored as 3. The preference and the table value keep the full
                            // index; the field keeps the list position, as onCreate sets it.
                            separatorIndex = which;
                            if(lacsUnsupported && which > 1) {
                                ++which;
                            }
                            prefs.edit().putInt("separator", which).apply();
                            App.tablesRef.child(tableKey).child("separator").setValue(Integer.valueOf(which));
                            return true;
                        }).show();
                break;
            case R.id.currency_public_id:
                String[] symbols = new String[currencySymbols.length];
                for (int j = 0; j<currencySymbols.length; j++) {
                    symbols[j] = currencySymbols[j].getSymbol();
                }
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.currency)
                        .items(symbols)
                        .positiveText(R.string.add)
                        .onPositive((dialog, which) -> showCurrencyEditor(dialog, which))
                        .itemsCallback((dialog, itemView, which, text) -> onCurrencySymbolSelected(dialog, itemView, which, text))
                        .show();
                break;
            case R.id.advance_option_format:
                if(formatLayout.getVisibility() == View.VISIBLE) {
                    formatLayout.setVisibility(View.GONE);
                } else {
                    formatLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.isPublic_view:
            case R.id.ispublic_link:
                // If no app can open the link, a toast is shown and the dialog stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                try {
                    startActivity(intent);
                    dismiss();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.no_browser_app_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.isPublic_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, link);
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.select_share_app)));
                dismiss();
                break;
            case R.id.isPublic_copy:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("link", link);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                dismiss();
                break;
            case R.id.ispublic_cancel:
                dismiss();
                break;
            case R.id.ispublic_publish:
                // Without a network connection the public state is not changed and the dialog
                // stays open.
                if(!UiUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.please_connect_to_internet, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener receives the opposite of the current state, so the same button
                // either publishes or unpublishes.
                if(listener != null) {
                    if (isPublic) {
                        listener.setPublic(false);
                        dismiss();
                    } else {
                        listener.setPublic(true);
                        dismiss();
                    }
                }
                break;
        }
    }

    private void showCurrencyEditor(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        // The value is held in a one-slot array so the input lambda can write to it. The field
        // starts with the saved symbol, or "$" if none is saved.
        final String[] currencyHolder = new String[]{prefs.getString("currency", "$")};
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.currency)
                .content(R.string.currency_content_text)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .cancelable(true)
                .input(getString(R.string.enter_currency), currencyHolder[0], (inputDialog, input) -> {
                    currencyHolder[0] = String.valueOf(input);
                    // A typed currency is written to preferences, the label and the table
                    // together, so all three stay in step.
                    prefs.edit().putString("currency", String.valueOf(input)).apply();
                    numberFormatText.setText(String.valueOf(input));
                    App.tablesRef.child(tableKey).child("currency").setValue(String.valueOf(input));
                })
                .show();
    }

    private void onCurrencySymbolSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which,
                                           CharSequence text) {
        // A picked symbol follows the same three writes as a typed one.
        prefs.edit().putString("currency", String.valueOf(text)).apply();
        numberFormatText.setText(String.valueOf(text));
        App.tablesRef.child(tableKey).child("currency").setValue(String.valueOf(text));
    }
}
