/*
 * Connects a Lifecare10Activity to the views in its layout. The constructor finds each required
 * view by ID, casts it and stores it in the activity's fields. It attaches click listeners that
 * call the activity's save, start-measure and patient-name handlers, and it loads one string
 * resource. unbind reverses this: it clears the fields and removes the three listeners, and a
 * second call throws. The binding keeps its own references to the three clickable views, so unbind
 * can still reach them after the activity's fields are nulled.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

/**
 * Holds the target only between construction and unbind; a null target marks the binding as
 * already cleared.
 */
public class Lifecare10Activity_ViewBinding implements Unbinder {
  private Lifecare10Activity target;

  /**
   * Kept separately from target.saveButton so unbind can remove the listener after the activity
   * field has been nulled.
   */
  private View saveButtonView;

  private View buttonStartMeasureView;

  private View patientNameView;

  @UiThread
  public Lifecare10Activity_ViewBinding(Lifecare10Activity target) {
    // Searches from the window's decor view, so the activity's content view must already be set;
    // otherwise the required lookups find nothing and throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Lifecare10Activity_ViewBinding(final Lifecare10Activity target, View source) {
    this.target = target;

    View view;
    target.settingDeviceName = Utils.findRequiredViewAsType(source, R.id.setting_deviceName, "field 'settingDeviceName'", TextView.class);
    target.mainViewpagerImageViewConnect = Utils.findRequiredViewAsType(source, R.id.main_viewpager_imageView_connect, "field 'mainViewpagerImageViewConnect'", ImageView.class);
    target.mainViewpagerEditTextMeasurestaff = Utils.findRequiredViewAsType(source, R.id.main_viewpager_editText_Measurestaff, "field 'mainViewpagerEditTextMeasurestaff'", TextView.class);
    target.panelFragment = Utils.findRequiredViewAsType(source, R.id.panel_fragment, "field 'panelFragment'", FrameLayout.class);
    target.mainViewpagerLinearLayout1 = Utils.findRequiredViewAsType(source, R.id.main_viewpager_LinearLayout1, "field 'mainViewpagerLinearLayout1'", LinearLayout.class);
    target.vitalSignMain = Utils.findRequiredViewAsType(source, R.id.vital_sign_main, "field 'vitalSignMain'", LinearLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Looked up as a plain View first because the same view both fills a field and receives a
    // listener; the description string only appears in the error thrown when the ID is missing.
    view = Utils.findRequiredView(source, R.id.saveButton, "field 'saveButton' and method 'onSaveClick'");
    target.saveButton = Utils.castView(view, R.id.saveButton, "field 'saveButton'", Button.class);
    saveButtonView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so one tap
    // cannot run onSaveClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_start_measure, "field 'buttonStartMeasure' and method 'onStartMeasure'");
    target.buttonStartMeasure = Utils.castView(view, R.id.button_start_measure, "field 'buttonStartMeasure'", Button.class);
    buttonStartMeasureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartMeasure();
      }
    });
    view = Utils.findRequiredView(source, R.id.patient_name, "field 'patientName' and method 'onPatientFieldClick'");
    target.patientName = Utils.castView(view, R.id.patient_name, "field 'patientName'", EditText.class);
    patientNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPatientFieldClick();
      }
    });

    // The string is resolved once, at bind time, from the resources of the source view's context.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.btDisabled = res.getString(R.string.bt_device_disabled);
  }

  @Override
  @CallSuper
  public void unbind() {
    Lifecare10Activity target = this.target;
    // Guards against a double unbind; the target is read into a local before the field is cleared
    // so the nulling below still has it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.settingDeviceName = null;
    target.mainViewpagerImageViewConnect = null;
    target.mainViewpagerEditTextMeasurestaff = null;
    target.panelFragment = null;
    target.mainViewpagerLinearLayout1 = null;
    target.vitalSignMain = null;
    target.toolbar = null;
    target.saveButton = null;
    target.buttonStartMeasure = null;
    target.patientName = null;

    // Removing listeners stops the anonymous listeners, which hold the activity, from keeping it
    // reachable through views that outlive it.
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    buttonStartMeasureView.setOnClickListener(null);
    buttonStartMeasureView = null;
    patientNameView.setOnClickListener(null);
    patientNameView = null;
  }
}
