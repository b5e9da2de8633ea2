/*
 * Runs a multiple-choice quiz for one point of interest and saves the player's choices.
 * onViewCreated reads the POI id from the fragment arguments. loadQuestDataIntoUI then fetches the
 * POI through DBManager and fills the header, and updateUI shows the question at currentQuestion.
 * Each tap on the action button goes through onClick, which stores the checked choice in answers
 * and either advances or, after the last question, saves the answers with the user's last GPS fix
 * and drops the POI from the user's list. loadQuestDataIntoUI sizes and resets the answers array
 * and the counters, so it must run before updateUI or onClick.
 */
package hu.welbetix.legendrally.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.FeedbackDialog;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class QuestionFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded once per view; null means the lookup failed and the host activity is being closed.
     */
    private Poi poiData;
    /**
     * Zero-based index into poiData.questions of the question on screen.
     */
    private Integer currentQuestion = 0;
    private Integer allQuestion = 0;
    /**
     * One slot per question, holding 1 to 4 for the chosen answer; a slot stays null until its
     * question is answered.
     */
    private Integer[] answers;

    private TextView tvQuestionName;
    private TextView tvQuestionDescription;
    private TextView tvCurrentQuestion;
    private TextView tvAllQuestion;
    private TextView tvQuestion;
    private TextView tvAnswer1;
    private TextView tvAnswer2;
    private TextView tvAnswer3;
    private TextView tvAnswer4;
    private ImageView iwQuestionCover;
    private RadioGroup rgAnswer;
    private Button btnAction;
    private Button btnFeedback;

    private Integer poiId;
    private DBManager dbManager;
    /**
     * Email read from shared preferences and sent with the saved answers; it is the empty string
     * when none is stored.
     */
    private String email;

    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

    public QuestionFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        email = sharedPrefsManager.getString("email", "");

        iwQuestionCover = view.findViewById(R.id.iwQuestionCover);
        tvQuestionName = view.findViewById(R.id.tvQuestionName);
        tvQuestionDescription = view.findViewById(R.id.tvQRDescription);
        tvCurrentQuestion = view.findViewById(R.id.currentQuestion);
        tvAllQuestion = view.findViewById(R.id.allQuestion);
        tvQuestion = view.findViewById(R.id.question);
        rgAnswer = view.findViewById(R.id.answerRadioGroup);
        tvAnswer1 = view.findViewById(R.id.answer1);
        tvAnswer2 = view.findViewById(R.id.answer2);
        tvAnswer3 = view.findViewById(R.id.answer3);
        tvAnswer4 = view.findViewById(R.id.answer4);
        btnAction = view.findViewById(R.id.btnAction);
        btnFeedback = view.findViewById(R.id.btnQuestionFeedback);
        btnAction.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);

        dbManager = DBManager.getInstance();

        // A missing "id" argument yields 0, which goes to the database lookup like any other id.
        poiId = getArguments().getInt("id", 0);
        loadQuestDataIntoUI(poiId);
        // loadQuestDataIntoUI finishes the activity and returns early when nothing was loaded, so
        // updateUI only runs with data; otherwise it would index a null POI.
        if (poiData != null) {
            updateUI();
        }

    }

    /**
     * Reads the POI and fills the header views, then resets the quiz state: the counter returns to
     * the first question and answers gets a fresh array the size of the question list, e.g. three
     * questions give {null, null, null}.
     */
    public void loadQuestDataIntoUI(Integer id) {
        try {
            poiData = dbManager.loadQuestData(id);
        } catch (Exception ex) {
            Log.e("SQL", ex.toString());
        }
        if (poiData == null) {
            getActivity().finish();
            return;
        }

        if (!poiData.cover.isEmpty()) {
            byte[] decodedString = null;
            // The java.util decoder exists from API 26 (O), and older devices use the Android
            // decoder; the java.util basic decoder throws IllegalArgumentException on any
            // character outside the Base64 alphabet, such as a line break.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedString = Base64.getDecoder().decode(poiData.cover);
            } else {
                decodedString = android.util.Base64.decode(poiData.cover, android.util.Base64.DEFAULT);
            }
            iwQuestionCover.setVisibility(View.VISIBLE);
            // decodeByteArray returns null for bytes that are not a supported image, and the view
            // then stays visible with no picture.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            iwQuestionCover.setImageBitmap(decodedByte);
        } else {
            iwQuestionCover.setVisibility(View.GONE);
        }

        if (!poiData.name.isEmpty()) {
            tvQuestionName.setVisibility(View.VISIBLE);
            tvQuestionName.setText(poiData.name);
        } else {
            tvQuestionName.setVisibility(View.GONE);
        }

        if (!poiData.description.isEmpty()) {
            tvQuestionDescription.setVisibility(View.VISIBLE);
            tvQuestionDescription.setText(poiData.description);
        } else {
            tvQuestionDescription.setVisibility(View.GONE);
        }

        currentQuestion = 0;
        allQuestion = poiData.questions.size();
        answers = new Integer[allQuestion];

    }

    /**
     * Redraws the question at currentQuestion with its four answers and a one-based counter, e.g.
     * index 0 of 3 shows "1" and "3".
     */
    private void updateUI() {
        tvCurrentQuestion.setText(String.valueOf(currentQuestion+1));
        tvAllQuestion.setText(String.valueOf(allQuestion));
        // onClick reads the checked button, so a selection left over from the previous question
        // would let the player advance without choosing.
        rgAnswer.clearCheck();
        // The flag form of Html.fromHtml exists from API 24 (N), and older devices use the
        // one-argument form; question and answer texts are rendered as HTML markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvQuestion.setText(Html.fromHtml(poiData.questions.get(currentQuestion).question, Html.FROM_HTML_MODE_LEGACY));
            tvAnswer1.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer1, Html.FROM_HTML_MODE_LEGACY));
            tvAnswer2.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer2, Html.FROM_HTML_MODE_LEGACY));
            tvAnswer3.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer3, Html.FROM_HTML_MODE_LEGACY));
            tvAnswer4.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer4, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvQuestion.setText(Html.fromHtml(poiData.questions.get(currentQuestion).question));
            tvAnswer1.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer1));
            tvAnswer2.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer2));
            tvAnswer3.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer3));
            tvAnswer4.setText(Html.fromHtml(poiData.questions.get(currentQuestion).answer4));
        }

        // With three questions, indices 0 and 1 show "next" and index 2 shows "finish", which
        // matches the branch onClick takes.
        if (currentQuestion+1 < allQuestion) {
            btnAction.setText(R.string.next);
        } else {
            btnAction.setText(R.string.finish);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAction) {
            // With nothing checked the tap is ignored and the player gets no message.
            if (rgAnswer.getCheckedRadioButtonId() != -1) {
                // The four radio button ids map to the stored values 1 to 4; an id outside these
                // cases records nothing.
                switch (rgAnswer.getCheckedRadioButtonId()) {
                    case R.id.answer1:
                        answers[currentQuestion] = 1;
                        break;
                    case R.id.answer2:
                        answers[currentQuestion] = 2;
                        break;
                    case R.id.answer3:
                        answers[currentQuestion] = 3;
                        break;
                    case R.id.answer4:
                        answers[currentQuestion] = 4;
                        break;
                }
                if (currentQuestion +1 < allQuestion) {
                    currentQuestion++;
                    updateUI();
                } else {
                    Log.e("Answers", Arrays.toString(answers));
                    UserState userState = UserState.getInstance(getContext());
                    // The fix time becomes a GMT string; a getDate() value of 0 milliseconds, for
                    // example, gives "1970-01-01 00:00:00".
                    SimpleDateFormat sdfGPSlog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdfGPSlog.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Data data = new Data();
                    data.id = poiId;
                    data.gpsLat = userState.getLat();
                    data.gpsLng = userState.getLng();
                    data.gpsTime = sdfGPSlog.format(new Date(userState.getDate()));
                    String answersForSql = Arrays.toString(answers);
                    // Brackets and whitespace are removed, so {2, 4, 1} prints as "[2, 4, 1]" and
                    // is stored as "2,4,1".
                    data.questionAnswers = answersForSql.replaceAll("\\[|\\]|\\s", "");
                    // A failed save keeps the POI and the screen, so finish can be tapped again.
                    try {
                        dbManager.saveQuestAnswer(data, email);
                    } catch (Exception ex) {
                        Log.e("SQL", ex.toString());
                        return;
                    }
                    // The POI is dropped from the user's list only after the save has succeeded,
                    // and then the activity closes.
                    userState.removePoiFromPoiList(poiId);
                    getActivity().finish();
                }
            }
        }
        // The feedback button is handled apart from the action button and opens the dialog at any
        // question.
        if (view.getId() == R.id.btnQuestionFeedback) {
            FeedbackDialog feedbackDialog = new FeedbackDialog(getContext(), getActivity());
            feedbackDialog.create().show();
        }
    }
}
