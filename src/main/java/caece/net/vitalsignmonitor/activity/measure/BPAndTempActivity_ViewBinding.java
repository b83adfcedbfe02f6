/*
 * Binds a BPAndTempActivity's toolbar, two buttons and patient-name field to views from its
 * layout, and routes their clicks to the activity's handlers. The views are looked up under a root
 * view. unbind reverses all of this, and it may run only once per binding.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class BPAndTempActivity_ViewBinding implements Unbinder {
  private BPAndTempActivity target;

  private View viewSaveButton;

  private View viewStartMeasure;

  private View viewPatientName;

  @UiThread
  public BPAndTempActivity_ViewBinding(BPAndTempActivity target) {
    // Uses the decor view as the root, so the activity's layout must already be set; findRequired
    // calls throw if a view is absent.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BPAndTempActivity_ViewBinding(final BPAndTempActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.saveButton, "field 'saveButton' and method 'onSaveClick'");
    target.saveButton = Utils.castView(view, R.id.saveButton, "field 'saveButton'", Button.class);
    // The view is kept separately so that unbind can still detach its listener after the target
    // field has been cleared.
    viewSaveButton = view;
    // The debouncing listener drops a rapid second click, so one double tap doesn't save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_start_measure, "field 'buttonStartMeasure' and method 'onStartMeasure'");
    target.buttonStartMeasure = Utils.castView(view, R.id.button_start_measure, "field 'buttonStartMeasure'", Button.class);
    viewStartMeasure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartMeasure();
      }
    });
    view = Utils.findRequiredView(source, R.id.patient_name, "field 'patientName' and method 'getPatient'");
    target.patientName = Utils.castView(view, R.id.patient_name, "field 'patientName'", EditText.class);
    viewPatientName = view;
    // Clicking the name field runs getPatient instead of only focusing it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getPatient();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BPAndTempActivity target = this.target;
    // A second call fails here, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.saveButton = null;
    target.buttonStartMeasure = null;
    target.patientName = null;

    // The anonymous listeners capture target, so removing them lets the activity be released.
    viewSaveButton.setOnClickListener(null);
    viewSaveButton = null;
    viewStartMeasure.setOnClickListener(null);
    viewStartMeasure = null;
    viewPatientName.setOnClickListener(null);
    viewPatientName = null;
  }
}
