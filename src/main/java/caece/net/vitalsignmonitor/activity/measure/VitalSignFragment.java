/*
 * Shows seven vital-sign readings as text and lets the user edit one reading at a time with one or
 * two NumberPickers. A tap on a reading's panel goes to onViewClicked, which posts that panel's
 * State ordinal to mThemeHandler. The handler toggles: tapping the active panel returns to Normal,
 * and tapping another panel switches to it. onReceiveMessage clears the old highlight, records the
 * new mode and sets the pickers' ranges and listeners so that each turn writes straight back into
 * the reading's TextView. The public setters write numbers into those TextViews, and the getters
 * parse the text back, so the TextViews are the only store of the values.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.util.AppLog;

public class VitalSignFragment extends Fragment {
    /**
     * The view fields are filled by ButterKnife.bind in onCreateView and are null before that, so
     * the setters and getters need the view to exist.
     */
    @BindView(R.id.tp_value)
    TextView tpValue;
    @BindView(R.id.tp_layout)
    LinearLayout tpLayout;
    @BindView(R.id.pr_value)
    TextView prValue;
    @BindView(R.id.pr_layout)
    LinearLayout prLayout;
    @BindView(R.id.rr_value)
    TextView rrValue;
    @BindView(R.id.rr_layout)
    LinearLayout rrLayout;
    @BindView(R.id.sys_value)
    TextView sysValue;
    @BindView(R.id.div_value)
    TextView divValue;
    @BindView(R.id.bp_layout)
    LinearLayout bpLayout;
    @BindView(R.id.spo2_value)
    TextView spo2Value;
    @BindView(R.id.spo2_layout)
    LinearLayout spo2Layout;
    @BindView(R.id.pain_value)
    TextView painValue;
    @BindView(R.id.pain_layout)
    LinearLayout painLayout;
    @BindView(R.id.respPicker1)
    NumberPicker numberPicker1;
    @BindView(R.id.textview_separation)
    TextView separation;
    @BindView(R.id.respPicker2)
    NumberPicker numberPicker2;
    @BindView(R.id.numberpicker_container)
    LinearLayout editPanel;

    /**
     * Background colours used to mark the panel that is being edited; they are bound together with
     * the views.
     */
    @BindColor(R.color.colorVitalSignPanel)
    int unselectedColor;
    @BindColor(R.color.colorVitalSignPanelSelected)
    int selectedColor;

    /**
     * Picker limits per reading. Temperature uses MIN_TP..MAX_TP for the whole part plus a tenths
     * digit 0..9, so it spans 20.0 to 50.9.
     */
    private final int MAX_TP = 50;
    private final int MIN_TP = 20;
    private final int MAX_RR = 60;
    private final int MIN_RR = 0;
    private final int MAX_PR = 180;
    private final int MIN_PR = 30;
    private final int MAX_Spo2 = 100;
    private final int MIN_Spo2 = 60;
    private final int MAX_Sys = 250;
    private final int MIN_Sys = 60;
    private final int MAX_Dia = 200;
    private final int MIN_Dia = 30;
    private final int MAX_Pain = 10;
    private final int MIN_Pain = 0;

    /**
     * The panel that is currently highlighted. The handler reads it to decide whether a tap
     * toggles off, and resetToNormal reads it to know which background to restore.
     */
    private State mCurrentMode = State.Normal;
    /**
     * Created in onAttach, which runs before onCreateView, so it exists before any panel can be
     * clicked.
     */
    private Handler mThemeHandler;

    @OnClick({R.id.tp_layout, R.id.pr_layout, R.id.rr_layout, R.id.bp_layout, R.id.spo2_layout, R.id.pain_layout})
    public void onViewClicked(View view) {
        // Each of the six IDs in the annotation maps to one edit state. For example, bp_layout
        // sends EditBP.ordinal(), which is 6.
        int editMode = -1;
        switch (view.getId()) {
            case R.id.pr_layout:       editMode = State.EditPR.ordinal();
                break;
            case R.id.bp_layout:      editMode = State.EditBP.ordinal();
                break;
            case R.id.tp_layout:   editMode = State.EditTP.ordinal();
                break;
            case R.id.spo2_layout:   editMode = State.EditSpo2.ordinal();
                break;
            case R.id.rr_layout:    editMode = State.EditRR.ordinal();
                break;
            case R.id.pain_layout:    editMode = State.EditPain.ordinal();
                break;
        }
        // The state travels as Message.what and is handled later on the handler's looper, after
        // this click callback has returned.
        mThemeHandler.sendEmptyMessage(editMode);
    }

    /**
     * Ordinals are sent as Message.what and turned back into constants with values()[what]. Both
     * sides use this enum, so the two ends stay consistent.
     */
    private enum State{
        Normal,
        EditTP,
        EditPR,
        EditRR,
        EditSpo2,
        EditPain,
        EditBP
    }

    /**
     * Takes no arguments; all readings start from whatever the layout's TextViews show.
     */
    public static VitalSignFragment newInstance() {
        VitalSignFragment userFragment = new VitalSignFragment();
        return userFragment;
    }

    public VitalSignFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_vital_base_sign, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The no-argument Handler binds to the looper of the calling thread; onAttach runs on the
        // main thread, so messages are handled there, where views may be touched.
        mThemeHandler = new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Toggle example: with mCurrentMode EditPR, another tap on pr_layout sends EditPR
                // again, which matches, so Normal is applied and the panel closes. A tap on
                // bp_layout switches to EditBP instead.
                State messageType = State.values()[msg.what];
                if (mCurrentMode != messageType) {
                    onReceiveMessage(messageType);
                } else {
                    onReceiveMessage(State.Normal);
                }
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Setters show the value through String.valueOf. For example, 36.5f gives "36.5", which the
     * temperature editor later splits at the dot.
     */
    public void setTemperature(float tp) {
        tpValue.setText(String.valueOf(tp));
    }
    public void setPR(int pr) {
        prValue.setText(String.valueOf(pr));
    }
    public void setSys(int sys) {
        sysValue.setText(String.valueOf(sys));
    }
    public void setDia(int div) {
        divValue.setText(String.valueOf(div));
    }
    public void setRR(int rr) {
        rrValue.setText(String.valueOf(rr));
    }
    public void setSpo2(int spo2) {
        spo2Value.setText(String.valueOf(spo2));
    }
    public void setPain(int pain) {
        painValue.setText(String.valueOf(pain));
    }

    /**
     * Getters parse the displayed text, so they throw NumberFormatException while a reading still
     * shows non-numeric text such as "--".
     */
    public float getTemperature() {
        return Float.parseFloat(tpValue.getText().toString());
    }
    public int getPR() {
        return Integer.parseInt(prValue.getText().toString());
    }
    public int getSys() {
        return Integer.parseInt(sysValue.getText().toString());
    }
    public int getDia() {
        return Integer.parseInt(divValue.getText().toString());
    }
    public int getRR() {
        return Integer.parseInt(rrValue.getText().toString());
    }
    public int getSpo2() {
        return Integer.parseInt(spo2Value.getText().toString());
    }
    public int getPain() {
        return Integer.parseInt(painValue.getText().toString());
    }

    /**
     * Restores only the panel recorded in mCurrentMode. It must run before mCurrentMode is
     * overwritten, or the old highlight would stay.
     */
    private void resetToNormal() {
        switch (mCurrentMode) {
            case EditTP:
                tpLayout.setBackgroundColor(unselectedColor);
                break;
            case EditPR:
                prLayout.setBackgroundColor(unselectedColor);
                break;
            case EditRR:
                rrLayout.setBackgroundColor(unselectedColor);
                break;
            case EditSpo2:
                spo2Layout.setBackgroundColor(unselectedColor);
                break;
            case EditPain:
                painLayout.setBackgroundColor(unselectedColor);
                break;
            case EditBP:
                bpLayout.setBackgroundColor(unselectedColor);
                break;
        }
    }
    private void onReceiveMessage(State messageType) {
        AppLog.d(messageType.name());
        // Order matters here: clear the old highlight, then store the new mode, then configure the
        // pickers for it.
        resetToNormal();

        mCurrentMode = messageType;
        switch (messageType) {
            case EditTP:
                tpLayout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);
                separation.setVisibility(View.VISIBLE);
                numberPicker2.setVisibility(View.VISIBLE);
                separation.setText(".");

                // Splits on a literal dot (the regex needs escaping). For example, "37.2" becomes
                // ["37","2"]: the whole part goes to numberPicker1 and the tenths to
                // numberPicker2.
                String[] values = tpValue.getText().toString().split("\\.");
                // The range is set before setValue because NumberPicker clamps a value into its
                // current range, and the pickers are shared by all readings with different limits.
                numberPicker1.setMinValue(MIN_TP);
                numberPicker1.setMaxValue(MAX_TP);
                // A "-" part is skipped, which leaves the picker at the value it already holds
                // inside the new range.
                if(!values[0].equals("-")) {
                    numberPicker1.setValue(Integer.parseInt(values[0]));
                }
                // Each mode installs a new listener, replacing the one from the previous mode, so
                // turning a picker updates only the reading being edited.
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Rebuilds the text from both pickers. For example, whole part 37 and
                        // tenths 2 give "37.2".
                        tpValue.setText(String.format("%d.%d", newVal, numberPicker2.getValue()));
                    }
                });
                // The second picker holds a single tenths digit here; in BP mode the same picker
                // is reused with the diastolic range.
                numberPicker2.setMinValue(0);
                numberPicker2.setMaxValue(9);
                if(!values[1].equals("-")) {
                    numberPicker2.setValue(Integer.parseInt(values[1]));
                }
                numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        tpValue.setText(String.format("%d.%d", numberPicker1.getValue(), newVal));
                    }
                });
                break;
            case EditPR:
                prLayout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);

                // Single-value readings hide the separator and the second picker, so only
                // numberPicker1 is shown.
                separation.setVisibility(View.GONE);
                numberPicker2.setVisibility(View.GONE);

                numberPicker1.setMinValue(MIN_PR);
                numberPicker1.setMaxValue(MAX_PR);
                // The "--" text is skipped so Integer.parseInt is not called on it, and the picker
                // keeps its clamped value.
                if(!prValue.getText().toString().equals("--")) {
                    numberPicker1.setValue(Integer.parseInt(prValue.getText().toString()));
                }
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Writing the text straight away means getPR reads the picker's value
                        // without a separate save step.
                        prValue.setText(String.format("%d", newVal));
                    }
                });
                break;
            case EditRR:
                rrLayout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);
                separation.setVisibility(View.GONE);
                numberPicker2.setVisibility(View.GONE);
                // Respiratory rate can go down to 0, unlike the other whole-number readings.
                numberPicker1.setMinValue(MIN_RR);
                numberPicker1.setMaxValue(MAX_RR);
                if(!rrValue.getText().toString().equals("--")) {
                    numberPicker1.setValue(Integer.parseInt(rrValue.getText().toString()));
                }
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        rrValue.setText(String.format("%d", newVal));
                    }
                });
                break;
            case EditSpo2:
                spo2Layout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);
                separation.setVisibility(View.GONE);
                numberPicker2.setVisibility(View.GONE);
                numberPicker1.setMinValue(MIN_Spo2);
                numberPicker1.setMaxValue(MAX_Spo2);
                if(!spo2Value.getText().toString().equals("--")) {
                    numberPicker1.setValue(Integer.parseInt(spo2Value.getText().toString()));
                }
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        spo2Value.setText(String.format("%d", newVal));
                    }
                });
                break;
            case EditPain:
                painLayout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);
                separation.setVisibility(View.GONE);
                numberPicker2.setVisibility(View.GONE);
                // Pain is a 0..10 scale edited with the single picker.
                numberPicker1.setMinValue(MIN_Pain);
                numberPicker1.setMaxValue(MAX_Pain);
                if(!painValue.getText().toString().equals("--")) {
                    numberPicker1.setValue(Integer.parseInt(painValue.getText().toString()));
                }
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        painValue.setText(String.format("%d", newVal));
                    }
                });
                break;
            case EditBP:
                bpLayout.setBackgroundColor(selectedColor);
                editPanel.setVisibility(View.VISIBLE);
                // Blood pressure shows two pickers separated by "/": systolic on numberPicker1
                // (60..250) and diastolic on numberPicker2 (30..200).
                separation.setVisibility(View.VISIBLE);
                numberPicker2.setVisibility(View.VISIBLE);
                separation.setText("/");

                numberPicker1.setMinValue(MIN_Sys);
                numberPicker1.setMaxValue(MAX_Sys);
                if(!sysValue.getText().toString().equals("--")) {
                    numberPicker1.setValue(Integer.parseInt(sysValue.getText().toString()));
                }
                numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Systolic and diastolic have their own TextViews, so each picker updates
                        // only its own value.
                        sysValue.setText(String.valueOf(newVal));
                    }
                });

                numberPicker2.setMinValue(MIN_Dia);
                numberPicker2.setMaxValue(MAX_Dia);
                if(!divValue.getText().toString().equals("--")) {
                    numberPicker2.setValue(Integer.parseInt(divValue.getText().toString()));
                }
                numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        divValue.setText(String.valueOf(newVal));
                    }
                });
                break;
            // Normal, the only remaining state, hides the editing panel; resetToNormal has already
            // restored the previous panel's colour.
            default:
                editPanel.setVisibility(View.GONE);
                break;
        }
    }
}
