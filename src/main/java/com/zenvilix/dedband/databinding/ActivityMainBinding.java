/*
 * Inflates the main screen layout and resolves each of its views by ID into a final, typed field,
 * so callers reach views through one object instead of repeated lookups. Control runs from the
 * one-argument inflate, to the three-argument inflate, to bind, and then to the private
 * constructor. bind looks up every ID in a fixed order and either returns a fully populated
 * instance or throws an exception naming the first ID it could not find. Once built, an instance
 * never changes, and getRoot hands back the layout's top-level ConstraintLayout for use as the
 * screen's content view.
 */
package com.zenvilix.dedband.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvilix.dedband.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the given root to ConstraintLayout,
   * so a layout whose top element is some other type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field below is assigned exactly once in the constructor. Because bind rejects
   * any missing view, none of them is ever null on a constructed instance.
   */
  @NonNull
  public final Button aboutButton;

  @NonNull
  public final Button accountButton;

  @NonNull
  public final Button backgroundLocationButton;

  @NonNull
  public final Button batteryButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final Button grantPermissionsButton;

  @NonNull
  public final WebView jitterWebView;

  @NonNull
  public final RecyclerView logRecyclerView;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final WebView mapWebView;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button menuEditMap;

  @NonNull
  public final Button menuJitterMap;

  @NonNull
  public final Button menuLog;

  @NonNull
  public final ScrollView menuOverlay;

  @NonNull
  public final Button menuSignalMap;

  @NonNull
  public final Button menuTrips;

  @NonNull
  public final Button restoreButton;

  @NonNull
  public final Button toggleWatchButton;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tripsDate;

  @NonNull
  public final LinearLayout tripsList;

  @NonNull
  public final ScrollView tripsScroll;

  @NonNull
  public final LinearLayout tripsView;

  @NonNull
  public final WebView tripsWebView;

  @NonNull
  public final Button uploadButton;

  @NonNull
  public final TextView uploadStatus;

  @NonNull
  public final TextView versionText;

  /**
   * The constructor is private, so bind is the only way to create an instance, and every argument
   * has already passed its null check.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button aboutButton,
      @NonNull Button accountButton, @NonNull Button backgroundLocationButton,
      @NonNull Button batteryButton, @NonNull TextView emptyState,
      @NonNull Button grantPermissionsButton, @NonNull WebView jitterWebView,
      @NonNull RecyclerView logRecyclerView, @NonNull ImageView logoImage,
      @NonNull WebView mapWebView, @NonNull Button menuButton, @NonNull Button menuEditMap,
      @NonNull Button menuJitterMap, @NonNull Button menuLog, @NonNull ScrollView menuOverlay,
      @NonNull Button menuSignalMap, @NonNull Button menuTrips, @NonNull Button restoreButton,
      @NonNull Button toggleWatchButton, @NonNull LinearLayout topBar, @NonNull TextView tripsDate,
      @NonNull LinearLayout tripsList, @NonNull ScrollView tripsScroll,
      @NonNull LinearLayout tripsView, @NonNull WebView tripsWebView,
      @NonNull Button uploadButton, @NonNull TextView uploadStatus,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.aboutButton = aboutButton;
    this.accountButton = accountButton;
    this.backgroundLocationButton = backgroundLocationButton;
    this.batteryButton = batteryButton;
    this.emptyState = emptyState;
    this.grantPermissionsButton = grantPermissionsButton;
    this.jitterWebView = jitterWebView;
    this.logRecyclerView = logRecyclerView;
    this.logoImage = logoImage;
    this.mapWebView = mapWebView;
    this.menuButton = menuButton;
    this.menuEditMap = menuEditMap;
    this.menuJitterMap = menuJitterMap;
    this.menuLog = menuLog;
    this.menuOverlay = menuOverlay;
    this.menuSignalMap = menuSignalMap;
    this.menuTrips = menuTrips;
    this.restoreButton = restoreButton;
    this.toggleWatchButton = toggleWatchButton;
    this.topBar = topBar;
    this.tripsDate = tripsDate;
    this.tripsList = tripsList;
    this.tripsScroll = tripsScroll;
    this.tripsView = tripsView;
    this.tripsWebView = tripsWebView;
    this.uploadButton = uploadButton;
    this.uploadStatus = uploadStatus;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the layout_* attributes on the layout's root element have no
    // parent to build layout params from; they are applied only once the view is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. With attachToRoot true, LayoutInflater returns
    // the parent rather than the layout root, and bind needs the layout root. The parent is still
    // passed so the root's layout params are built for that container type.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the caller must also supply a parent; with a null parent,
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Always holds the ID currently being looked up, so after a break it still names the view that
    // was not found and the error path can report it.
    int id;
    // A break out of this labelled block skips the return statement and lands on the error path
    // below it. Checks run in the order written, so if several views are absent only the first one
    // is reported.
    missingId: {
      id = R.id.aboutButton;
      // Returns null when no view with this ID exists beneath rootView. The assignment to a typed
      // local inserts a cast, so a view that exists but has a different class throws a
      // ClassCastException here instead of returning null.
      Button aboutButton = ViewBindings.findChildViewById(rootView, id);
      if (aboutButton == null) {
        break missingId;
      }

      id = R.id.accountButton;
      Button accountButton = ViewBindings.findChildViewById(rootView, id);
      if (accountButton == null) {
        break missingId;
      }

      id = R.id.backgroundLocationButton;
      Button backgroundLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLocationButton == null) {
        break missingId;
      }

      id = R.id.batteryButton;
      Button batteryButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.grantPermissionsButton;
      Button grantPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (grantPermissionsButton == null) {
        break missingId;
      }

      id = R.id.jitterWebView;
      WebView jitterWebView = ViewBindings.findChildViewById(rootView, id);
      if (jitterWebView == null) {
        break missingId;
      }

      id = R.id.logRecyclerView;
      RecyclerView logRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logRecyclerView == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.mapWebView;
      WebView mapWebView = ViewBindings.findChildViewById(rootView, id);
      if (mapWebView == null) {
        break missingId;
      }

      id = R.id.menuButton;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.menuEditMap;
      Button menuEditMap = ViewBindings.findChildViewById(rootView, id);
      if (menuEditMap == null) {
        break missingId;
      }

      id = R.id.menuJitterMap;
      Button menuJitterMap = ViewBindings.findChildViewById(rootView, id);
      if (menuJitterMap == null) {
        break missingId;
      }

      id = R.id.menuLog;
      Button menuLog = ViewBindings.findChildViewById(rootView, id);
      if (menuLog == null) {
        break missingId;
      }

      id = R.id.menuOverlay;
      ScrollView menuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (menuOverlay == null) {
        break missingId;
      }

      id = R.id.menuSignalMap;
      Button menuSignalMap = ViewBindings.findChildViewById(rootView, id);
      if (menuSignalMap == null) {
        break missingId;
      }

      id = R.id.menuTrips;
      Button menuTrips = ViewBindings.findChildViewById(rootView, id);
      if (menuTrips == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.toggleWatchButton;
      Button toggleWatchButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleWatchButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tripsDate;
      TextView tripsDate = ViewBindings.findChildViewById(rootView, id);
      if (tripsDate == null) {
        break missingId;
      }

      id = R.id.tripsList;
      LinearLayout tripsList = ViewBindings.findChildViewById(rootView, id);
      if (tripsList == null) {
        break missingId;
      }

      id = R.id.tripsScroll;
      ScrollView tripsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tripsScroll == null) {
        break missingId;
      }

      id = R.id.tripsView;
      LinearLayout tripsView = ViewBindings.findChildViewById(rootView, id);
      if (tripsView == null) {
        break missingId;
      }

      id = R.id.tripsWebView;
      WebView tripsWebView = ViewBindings.findChildViewById(rootView, id);
      if (tripsWebView == null) {
        break missingId;
      }

      id = R.id.uploadButton;
      Button uploadButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadButton == null) {
        break missingId;
      }

      id = R.id.uploadStatus;
      TextView uploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatus == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only after all 28 lookups succeeded. The root cast assumes the layout's top
      // element is a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, aboutButton, accountButton,
          backgroundLocationButton, batteryButton, emptyState, grantPermissionsButton, jitterWebView,
          logRecyclerView, logoImage, mapWebView, menuButton, menuEditMap, menuJitterMap, menuLog,
          menuOverlay, menuSignalMap, menuTrips, restoreButton, toggleWatchButton, topBar,
          tripsDate, tripsList, tripsScroll, tripsView, tripsWebView, uploadButton, uploadStatus,
          versionText);
    }
    // Converts the numeric ID into its readable resource name, for example
    // "com.zenvilix.dedband:id/menuButton", so the message points at the exact view that is
    // missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown on purpose rather than returning null, so a layout that
    // does not match this class fails immediately when it is inflated.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
