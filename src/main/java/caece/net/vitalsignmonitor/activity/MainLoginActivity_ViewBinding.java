/*
 * Binds MainLoginActivity's login form to the activity's fields: the root layout, icon area,
 * spinner, two text fields and a save button. Save clicks go to onViewClicked. Each lookup by id
 * throws, naming the field, when the view is absent or not of the declared class. unbind may be
 * called once. It nulls every bound field and detaches the listener, so the views no longer reach
 * the activity.
 */
package caece.net.vitalsignmonitor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.base.KeyboardDetectorLinearLayout;

public class MainLoginActivity_ViewBinding implements Unbinder {
  private MainLoginActivity target;

  /**
   * Held only so that unbind can detach the listener, because target.saveButton is nulled before
   * that step.
   */
  private View saveButtonView;

  @UiThread
  public MainLoginActivity_ViewBinding(MainLoginActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainLoginActivity_ViewBinding(final MainLoginActivity target, View source) {
    this.target = target;

    View view;
    // The layout must declare this root as a KeyboardDetectorLinearLayout (or a subclass); a plain
    // LinearLayout there makes this cast fail.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", KeyboardDetectorLinearLayout.class);
    target.iconLayout = Utils.findRequiredViewAsType(source, R.id.icon_layout, "field 'iconLayout'", LinearLayout.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", Spinner.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", EditText.class);
    target.userpassword = Utils.findRequiredViewAsType(source, R.id.userpassword, "field 'userpassword'", EditText.class);
    // The string names both the field and the method, and it appears in the exception when
    // saveButton is missing.
    view = Utils.findRequiredView(source, R.id.saveButton, "field 'saveButton' and method 'onViewClicked'");
    target.saveButton = Utils.castView(view, R.id.saveButton, "field 'saveButton'", Button.class);
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainLoginActivity target = this.target;
    // unbind works only once. A second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.iconLayout = null;
    target.spinner = null;
    target.username = null;
    target.userpassword = null;
    target.saveButton = null;

    // Clearing the listener drops the view's reference to the activity.
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
  }
}
