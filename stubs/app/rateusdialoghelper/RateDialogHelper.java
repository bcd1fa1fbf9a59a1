// Stand-in for the rate-us dialog library's RateDialogHelper: an AlertDialog with star rating that
// sends a high rating to the app's store page and a low one (3 stars or fewer) to a feedback e-mail.
package rateusdialoghelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public final class RateDialogHelper {
    private static final int STARS = 5;
    private static final float LOW_RATING = 3f;

    private final Integer ratingColorActive;
    private final Integer ratingColorInactive;
    private final Integer titleAppNameColor;
    private final Integer cancelColor;
    private final Integer rateColor;
    private final String appName;
    private final int defaultStars;
    private final String feedbackEmail;

    private RateDialogHelper(Builder builder) {
        ratingColorActive = builder.ratingColorActive;
        ratingColorInactive = builder.ratingColorInactive;
        titleAppNameColor = builder.titleAppNameColor;
        cancelColor = builder.cancelColor;
        rateColor = builder.rateColor;
        appName = builder.appName;
        defaultStars = builder.defaultStars;
        feedbackEmail = builder.feedbackEmail;
    }

    /**
     * Shows the dialog now: an android.support.v7 AlertDialog on an AppCompatActivity, else an
     * android.app one.
     */
    public void showRateDialogImmidiatly(final Activity activity) {
        final String name = appName != null ? appName
                : activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        SpannableString title = new SpannableString(name);
        if (titleAppNameColor != null) {
            title.setSpan(new ForegroundColorSpan(titleAppNameColor), 0, name.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        TextView message = new TextView(activity);
        message.setText("How would you rate " + name + "?");
        content.addView(message);
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(STARS);
        ratingBar.setStepSize(1f);
        ratingBar.setRating(defaultStars);
        if (ratingColorActive != null) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(ratingColorActive));
        }
        if (ratingColorInactive != null) {
            ratingBar.setProgressBackgroundTintList(ColorStateList.valueOf(ratingColorInactive));
        }
        content.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        DialogInterface.OnClickListener onRate = (dialog, which) -> {
            if (ratingBar.getRating() <= LOW_RATING && feedbackEmail != null) {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
                mail.putExtra(Intent.EXTRA_EMAIL, new String[] {feedbackEmail});
                mail.putExtra(Intent.EXTRA_SUBJECT, name + " feedback");
                mail.putExtra(Intent.EXTRA_TEXT, "Rating: " + Math.round(ratingBar.getRating())
                        + "/" + STARS + "\n\n");
                open(activity, mail, "No e-mail app found");
            } else {
                open(activity, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())),
                        "No app store found");
            }
        };

        final Button rateButton;
        Button cancelButton;
        if (activity instanceof AppCompatActivity) {
            android.support.v7.app.AlertDialog dialog =
                    new android.support.v7.app.AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setView(content)
                            .setPositiveButton("Rate", onRate)
                            .setNegativeButton("Cancel", null)
                            .show();
            rateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        } else {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(content)
                    .setPositiveButton("Rate", onRate)
                    .setNegativeButton("Cancel", null)
                    .show();
            rateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        if (rateColor != null) {
            rateButton.setTextColor(rateColor);
        }
        if (cancelColor != null) {
            cancelButton.setTextColor(cancelColor);
        }
        updateRateButton(rateButton, ratingBar.getRating());
        ratingBar.setOnRatingBarChangeListener(
                (bar, rating, fromUser) -> updateRateButton(rateButton, rating));
    }

    /** A low rating turns the Rate button into a Feedback button. */
    private void updateRateButton(Button rateButton, float rating) {
        rateButton.setText(rating <= LOW_RATING && feedbackEmail != null ? "Feedback" : "Rate");
    }

    private static void open(Activity activity, Intent intent, String notFoundMessage) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, notFoundMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, notFoundMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public static final class Builder {
        private Integer ratingColorActive;
        private Integer ratingColorInactive;
        private Integer titleAppNameColor;
        private Integer cancelColor;
        private Integer rateColor;
        private String appName;
        private int defaultStars = STARS;
        private String feedbackEmail;

        /** Colour of the filled stars. */
        public Builder setRatingColorActive(int color) {
            ratingColorActive = color;
            return this;
        }

        /** Colour of the empty stars. */
        public Builder setRatingColorInactive(int color) {
            ratingColorInactive = color;
            return this;
        }

        /** Colour of the title, which is the app name. */
        public Builder setTitleAppNameColor(int color) {
            titleAppNameColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        /** The title; the app's label when not set. */
        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /** Stars shown at first, 0 to 5. */
        public Builder setDefaultStars(int stars) {
            defaultStars = Math.max(0, Math.min(STARS, stars));
            return this;
        }

        public Builder setRateColor(int color) {
            rateColor = color;
            return this;
        }

        /** Where a low rating's feedback goes; without it every rating goes to the store. */
        public Builder setFeedbackEmail(String email) {
            feedbackEmail = email;
            return this;
        }

        public RateDialogHelper build() {
            return new RateDialogHelper(this);
        }
    }
}
