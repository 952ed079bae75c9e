/*
 * Wraps the activity_main layout. It inflates the layout or takes an existing view tree, then
 * looks up two buttons and four text views by resource ID and keeps them as final fields beside
 * the root. The bind method is the single path to an instance, so every instance has all six views
 * present.
 */
package uk.co.ixteren.watch17.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.ixteren.watch17.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button ButtonMode;

  @NonNull
  public final Button ButtonStart;

  @NonNull
  public final TextView Counter;

  @NonNull
  public final TextView HeartRate;

  @NonNull
  public final TextView Latitude;

  @NonNull
  public final TextView Longitude;

  /**
   * Only reached from bind after all six lookups have succeeded, so no field is null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button ButtonMode,
      @NonNull Button ButtonStart, @NonNull TextView Counter, @NonNull TextView HeartRate,
      @NonNull TextView Latitude, @NonNull TextView Longitude) {
    this.rootView = rootView;
    this.ButtonMode = ButtonMode;
    this.ButtonStart = ButtonStart;
    this.Counter = Counter;
    this.HeartRate = HeartRate;
    this.Latitude = Latitude;
    this.Longitude = Longitude;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the same view passed to bind, cast to ConstraintLayout there.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the view is added below instead, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each view in turn; on the first missing one, id holds its resource ID.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the return and reaching the
    // exception with id still set to the missing view's ID.
    missingId: {
      id = R.id.ButtonMode;
      Button ButtonMode = ViewBindings.findChildViewById(rootView, id);
      if (ButtonMode == null) {
        break missingId;
      }

      id = R.id.ButtonStart;
      Button ButtonStart = ViewBindings.findChildViewById(rootView, id);
      if (ButtonStart == null) {
        break missingId;
      }

      id = R.id.Counter;
      TextView Counter = ViewBindings.findChildViewById(rootView, id);
      if (Counter == null) {
        break missingId;
      }

      id = R.id.HeartRate;
      TextView HeartRate = ViewBindings.findChildViewById(rootView, id);
      if (HeartRate == null) {
        break missingId;
      }

      id = R.id.Latitude;
      TextView Latitude = ViewBindings.findChildViewById(rootView, id);
      if (Latitude == null) {
        break missingId;
      }

      id = R.id.Longitude;
      TextView Longitude = ViewBindings.findChildViewById(rootView, id);
      if (Longitude == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, ButtonMode, ButtonStart, Counter,
          HeartRate, Latitude, Longitude);
    }
    // Turns the numeric ID into its full resource name so the message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
