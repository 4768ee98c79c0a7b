/*
 * Inflates one row of the signal log layout and binds its three text views for detail, kind and
 * time into final fields. Control runs from inflate to bind to the private constructor, and bind
 * either returns a complete instance or throws an exception naming the first missing ID.
 */
package com.zenvilix.dedband.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvilix.dedband.R;

public final class ItemSignalLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView kindText;

  @NonNull
  public final TextView timeText;

  private ItemSignalLogBinding(@NonNull LinearLayout rootView, @NonNull TextView detailText,
      @NonNull TextView kindText, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.detailText = detailText;
    this.kindText = kindText;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSignalLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSignalLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the returned view is the row itself and not the
    // parent. Attaching is done separately below, and only when attachToParent is set, which then
    // also requires a non-null parent.
    View root = inflater.inflate(R.layout.item_signal_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSignalLogBinding bind(@NonNull View rootView) {
    // Tracks the ID being checked, so that after a break the error path can name the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.kindText;
      TextView kindText = ViewBindings.findChildViewById(rootView, id);
      if (kindText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Reached only when all three text views exist. The cast assumes the row layout's top
      // element is a LinearLayout.
      return new ItemSignalLogBinding((LinearLayout) rootView, detailText, kindText, timeText);
    }
    // Turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
