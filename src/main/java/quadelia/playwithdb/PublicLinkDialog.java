package quadelia.playwithdb;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PublicLinkDialog extends DialogFragment implements View.OnClickListener{
    private ImageView copyButton, shareButton;
    private TextView linkView;

    /**
     * The arguments bundle is always empty; the link shown does not depend on any input.
     */
    public static PublicLinkDialog newInstance(){
        Bundle bundle = new Bundle();
        PublicLinkDialog dialogFragment = new PublicLinkDialog();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (final IllegalStateException e) {
            // the dialog is not shown then
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout parameters from the layout file are not
        // applied.
        View view = inflater.inflate(R.layout.web_dialog, null);
        linkView = view.findViewById(R.id.ispublic_link);
        copyButton = view.findViewById(R.id.isPublic_copy);
        shareButton = view.findViewById(R.id.isPublic_share);
        linkView.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.ispublic_link:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.sample-site.example"));
               // Throws ActivityNotFoundException when no app can open the link; then a toast is
               // shown and the dialog stays open.
               try{
                startActivity(intent);
                dismiss();
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(getActivity(), getString(R.string.no_browser_app_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.isPublic_copy:
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData
                        .newPlainText("link", "https://www.sample-site.example");
                clipboard.setPrimaryClip(clip);
                dismiss();
                break;
            case R.id.isPublic_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The same link goes in both subject and text so apps that read only one of them
                // still get it.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "https://www.sample-site.example");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.sample-site.example");
                // The chooser is started without a catch, unlike the browser case above.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.select_share_app)));
                dismiss();
                break;
        }
    }
}
