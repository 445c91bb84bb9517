package quadelia.playwithdb.screens;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.ProgressCallback;
import quadelia.playwithdb.R;
import quadelia.playwithdb.views.RatingBar;

public class NpsSurveyDialog extends DialogFragment implements View.OnClickListener, ProgressCallback {
    private TextView titleView;
    private Button dismissButton;
    private Button submitButton;
    private Button ratePlayButton;
    private EditText commentsInput;
    private RatingBar ratingBar;
    private TextView smileyText;
    private TextView[] scoreViews;
    private TextView highScoreLabel;
    private TextView lowScoreLabel;
    private LinearLayout ratingLayout;
    private LinearLayout buttonLayout;
    private LinearLayout scoreLayout;
    private LinearLayout backLayout;
    Dialog dialog;
    int viewCounter = 0;

    private float unselectedTextSize;
    private float selectedTextSize;
    private int blackColor;
    private int primaryColor;
    private int primaryDarkColor;
    private int selectedScore = -1;
    private int scoreCount;
    private int highScore;
    private int lowScore;

    public static NpsSurveyDialog newInstance() {
        Bundle bundle = new Bundle();
        NpsSurveyDialog fragment = new NpsSurveyDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A plain commit throws IllegalStateException after the host has saved its state; catching
        // it means the survey is skipped rather than crashing the caller.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            // state already saved; the dialog is not shown
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity()){
            @Override
            public void onBackPressed() {
                // Scores 8 to 10 have no way back to the scale, so Back closes the dialog; the
                // same happens on the scale itself (step 0). From the comment step of a lower
                // score, Back returns to the scale instead.
                if(selectedScore > 7 || viewCounter ==0) {
                    super.onBackPressed();
                }else{
                    viewCounter =0;
                    showStep(viewCounter);
                }
            }
        };

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.survey_dialog, null);
        loadDimensions();

        ratingBar = root.findViewById(R.id.rating_bar_id);
        scoreLayout = root.findViewById(R.id.scoreLayout_id);
        submitButton = root.findViewById(R.id.submit_id);
        highScoreLabel = root.findViewById(R.id.likely_id);
        lowScoreLabel = root.findViewById(R.id.likely_not_id);
        commentsInput = root.findViewById(R.id.comments_id);
        ratingLayout = root.findViewById(R.id.rating_layout_survey_id);
        buttonLayout = root.findViewById(R.id.btn_layout_survey_layout_id);
        titleView = root.findViewById(R.id.title_survey_id);
        dismissButton = root.findViewById(R.id.dismiss_id);
        Button dismissRateButton = root.findViewById(R.id.dismiss_rate_id);
        backLayout = root.findViewById(R.id.back_layout_survey_id);
        smileyText = root.findViewById(R.id.smiley_survey_id);
        ratePlayButton = root.findViewById(R.id.btn_rate_play_id);

        ratingBar.setOnScoreChangedListener(this);
        lowScoreLabel.setOnClickListener(this);
        highScoreLabel.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        dismissRateButton.setOnClickListener(this);
        buttonLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        ratePlayButton.setOnClickListener(this);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");
        smileyText.setTypeface(font);

        addScoreViews();

        // Both keys are always written together in onSaveInstanceState, so the missing-key default
        // for "selected" only matters if the bundle came from elsewhere. Restoring the step and
        // score lets showStep below rebuild the same screen after recreation.
        if (savedInstanceState != null) {
            viewCounter = savedInstanceState.getInt("viewCounter", 0);
            selectedScore = savedInstanceState.getInt("selected");
        }

        // This runs on every dialog creation, including recreation after rotation, so last_display
        // moves forward each time. The timestamp goes to two places in one updateChildren call so
        // both stay in step. The shared node gets one path per field, so a score or comment
        // already stored beside them is kept.
        Map<String, Object> allUpdates = new HashMap<>();
        Map<String, Object> rating = new HashMap<>();
        long now = Calendar.getInstance().getTimeInMillis();
        rating.put("last_display", now);
        rating.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        rating.put("language", Locale.getDefault().getLanguage());

        allUpdates.put("users/" + App.userRef.getKey() + "/rating/last_display", now);
        for (Map.Entry<String, Object> field : rating.entrySet()) {
            allUpdates.put("rating/" + App.userRef.getKey() + "/" + field.getKey(), field.getValue());
        }

        FirebaseDatabase.getInstance().getReference().updateChildren(allUpdates);

        showStep(viewCounter);

        dialog.setContentView(root);

        return dialog;
    }

    /**
     * Steps are 0 = score scale, 1 = follow-up for the chosen score, 2 = close and thank. Any
     * other index does nothing.
     */
    private void showStep(int index) {
        switch (index) {
            case 0:
                ratingLayout.setVisibility(View.VISIBLE);
                commentsInput.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.GONE);
                smileyText.setVisibility(View.GONE);
                titleView.setText(R.string.nps_survey_question);
                break;
            case 1:
                ratingLayout.setVisibility(View.GONE);
                smileyText.setVisibility(View.VISIBLE);
                // Thresholds match onProgress colouring: 8 to 10 high, 5 to 7 mid, 0 to 4 low. A
                // high score gets the store button row and no comment box; the others get a
                // comment box and a back link.
                if (selectedScore > 7) {
                    commentsInput.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    dismissButton.setVisibility(View.GONE);
                    smileyText.setText(R.string.smiley);
                    titleView.setText(R.string.nps_follow_up_high_rating_question);
                } else if (selectedScore > 4) {
                    commentsInput.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    smileyText.setText(R.string.meh);
                    titleView.setText(R.string.nps_follow_up_mid_rating_question);
                } else {
                    commentsInput.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    smileyText.setText(R.string.frown);
                    titleView.setText(R.string.nps_follow_up_mid_rating_question);
                }
                break;
            case 2:
                // The thank-you alert is built on the activity, not this fragment, so it outlives
                // the dismissal. The finishing check avoids showing a window on an activity being
                // torn down.
                dismiss();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.thnk_you_msg)
                            .show();
                }
                break;
            default:
                break;
        }
    }

    private void loadDimensions() {
        Resources resources = getActivity().getResources();
        unselectedTextSize = resources.getDimension(R.dimen.small_text_size);
        selectedTextSize = resources.getDimension(R.dimen.large_text_size);
        primaryDarkColor = resources.getColor(R.color.primary_dark);
        blackColor = resources.getColor(android.R.color.black);
        primaryColor = resources.getColor(R.color.primary);
        selectedTextSize = resources.getDimension(R.dimen.selected_score_text_size);
        unselectedTextSize = resources.getDimension(R.dimen.not_selected_score_text_size);
        lowScore = 0;
        highScore = 10;
        // Scores run 0 to 10 inclusive, so 11 views: with highScore 10, scoreCount is 11.
        scoreCount = highScore + 1;
    }

    private void addScoreViews() {
        scoreViews = new TextView[scoreCount];
        for (int i = 0; i < scoreViews.length; ++i) {
            TextView scoreView = createScoreView(i);
            scoreViews[i] = scoreView;
            scoreLayout.addView(scoreView);
        }
    }

    private TextView createScoreView(int score) {
        TextView scoreView = new TextView(getActivity());
        // Zero width with weight 1 gives each of the 11 scores an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        scoreView.setLayoutParams(params);
        scoreView.setGravity(Gravity.CENTER);
        scoreView.setText(String.valueOf(score));
        scoreView.setTextColor(Color.BLACK);
        // getDimension returns pixels while setTextSize takes sp, hence the conversion.
        scoreView.setTextSize(AppUtils.pixelsToSp(unselectedTextSize, getActivity()));
        return scoreView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.submit_id:
                // -1 means no score has been picked yet, so Submit does nothing until the rating
                // bar reports one.
                if (selectedScore != -1) {

                    if (viewCounter == 0) {
                        viewCounter = 1;
                        showStep(viewCounter);
                        // A high score's follow-up step hides Submit and only offers the store or
                        // dismissal, so its score is stored here, before leaving step 0. Lower
                        // scores are stored later together with the comment.
                        if (selectedScore > 7) {
                            Map<String, Object> allUpdates = new HashMap<>();
                            allUpdates.put("users/" + App.userRef.getKey() + "/rating/rating", selectedScore);
                            allUpdates.put("rating/" + App.userRef.getKey() + "/rating", selectedScore);
                            FirebaseDatabase.getInstance().getReference().updateChildren(allUpdates);
                            AppUtils.logEvent(getActivity(), "RATED", String.valueOf(selectedScore));
                        }
                    } else {
                        // This branch is the comment step for scores 0 to 7. The comment may be
                        // empty and is stored as typed.
                        String comment = commentsInput.getText().toString();

                        Map<String, Object> allUpdates = new HashMap<>();
                        // Score and comment go to both the user's node and the shared rating node
                        // in one updateChildren call.
                        allUpdates.put("users/" + App.userRef.getKey() + "/rating/rating", selectedScore);
                        allUpdates.put("rating/" + App.userRef.getKey() + "/rating", selectedScore);
                        allUpdates.put("users/" + App.userRef.getKey() + "/rating/comments", comment);
                        allUpdates.put("rating/" + App.userRef.getKey() + "/comments", comment);
                        FirebaseDatabase.getInstance().getReference().updateChildren(allUpdates);
                        showStep(2);
                        AppUtils.logEvent(getActivity(), "RATED", String.valueOf(selectedScore));
                    }
                }
                break;
            case R.id.dismiss_id:
            case R.id.dismiss_rate_id:
                dismiss();
                break;
            case R.id.likely_id:
                // Tapping an end label selects that end of the scale. This assumes
                // setSelectedScore reports back through onProgress, which updates selectedScore
                // and the colours.
                ratingBar.setSelectedScore(highScore);
                break;
            case R.id.likely_not_id:
                ratingBar.setSelectedScore(lowScore);
                break;
            case R.id.back_layout_survey_id:
                viewCounter = 0;
                showStep(viewCounter);
                break;
            case R.id.btn_rate_play_id:
                dismiss();
                openPlayStore();
                break;
            default:
                break;
        }
    }

    /**
     * Dismiss runs first in onClick, so the dialog is gone even if no app can open the link.
     */
    private void openPlayStore() {
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            AppUtils.logEvent(getActivity(), "RATED", "Open Playstore");
        } catch (ActivityNotFoundException ex) {
            // no app can open the store link
        }
    }

    @Override
    public void onProgress(int previousScore, int newScore) {
        selectedScore = newScore;
        int color;
        // Same bands as showStep: green for 8 to 10, blue for 5 to 7, red for 0 to 4.
        if (newScore > 7) {
            color = Color.parseColor("#11AA11");
        } else if (newScore > 4) {
            color = Color.parseColor("#3C91E6");
        } else {
            color = Color.parseColor("#FF2222");
        }
        ratingBar.setSelectedColor(color);
        updateScoreColors(previousScore, newScore);
        // Any reported score enables Submit. Nothing here disables it again.
        setSubmitEnabled(true);
        updateLikelyLabels(newScore);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewCounter", viewCounter);
        // The score is read from selectedScore rather than from the rating bar, which a
        // recreation leaves unpicked while selectedScore is restored.
        outState.putInt("selected", selectedScore);
    }

    /**
     * newScore must lie in 0 to 10, or scoreViews is indexed out of range. Every score up to and
     * including the choice takes the band colour and large size, and every one above it reverts.
     * For example, with 6 chosen, views 0 to 6 are highlighted and 7 to 10 are dimmed.
     */
    private void updateScoreColors(int previousScore, int newScore) {
        for (int i = 0; i <= newScore; ++i) {
            scoreViews[i].setTextColor(ratingBar.getSelectedColor());
            scoreViews[i].setTextSize(AppUtils.pixelsToSp(selectedTextSize, getActivity()));
        }
        // unhighlight
        for (int i = highScore; i > newScore; --i) {
            scoreViews[i].setTextColor(primaryDarkColor);
            scoreViews[i].setTextSize(AppUtils.pixelsToSp(unselectedTextSize, getActivity()));
        }
    }

    private void updateLikelyLabels(int newScore) {
        // Each end label is at full opacity in the band colour only when its own end is chosen,
        // otherwise it is black at 38% opacity.
        boolean lowScoreSelected = newScore == lowScore;
        lowScoreLabel.setTextColor(lowScoreSelected ? ratingBar.getSelectedColor() : Color.BLACK);
        lowScoreLabel.setAlpha(lowScoreSelected ? 1.00f : 0.38f);

        boolean highScoreSelected = newScore == highScore;
        highScoreLabel.setTextColor(highScoreSelected ? ratingBar.getSelectedColor() : Color.BLACK);
        highScoreLabel.setAlpha(highScoreSelected ? 1.00f : 0.38f);
    }

    /**
     * The colour and alpha change together with enabled state so a disabled Submit reads as
     * inactive.
     */
    private void setSubmitEnabled(boolean enabled) {
        submitButton.setTextColor(enabled ? primaryColor : blackColor);
        submitButton.setAlpha(enabled ? 1.00f : 0.26f);
        submitButton.setEnabled(enabled);
    }
}
