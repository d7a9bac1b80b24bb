/*
 * Binds the views of the screen layout to typed fields. inflate builds the tree from
 * R.layout.screen and hands its root to bind. bind looks up five child views by ID and either
 * wraps them with the root in a ScreenBinding or throws, naming the first ID it could not find.
 * Callers then reach the tree through getRoot and the final public fields, which the private
 * constructor sets once.
 */
package ru.zenvonex.prohodnaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zenvonex.prohodnaya.R;

public final class ScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView faceGuide;

  @NonNull
  public final ImageButton settingsBtn;

  @NonNull
  public final PreviewView viewfinder;

  @NonNull
  public final FrameLayout viewfinderBox;

  @NonNull
  public final WebView web;

  private ScreenBinding(@NonNull FrameLayout rootView, @NonNull ImageView faceGuide,
      @NonNull ImageButton settingsBtn, @NonNull PreviewView viewfinder,
      @NonNull FrameLayout viewfinderBox, @NonNull WebView web) {
    this.rootView = rootView;
    this.faceGuide = faceGuide;
    this.settingsBtn = settingsBtn;
    this.viewfinder = viewfinder;
    this.viewfinderBox = viewfinderBox;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root, while
    // false keeps it detached. Attaching is done by hand below, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the ID of the missing
    // view. The labeled block sends every failed lookup to the single error path below.
    int id;
    missingId: {
      id = R.id.face_guide;
      ImageView faceGuide = ViewBindings.findChildViewById(rootView, id);
      if (faceGuide == null) {
        break missingId;
      }

      id = R.id.settings_btn;
      ImageButton settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.viewfinder;
      PreviewView viewfinder = ViewBindings.findChildViewById(rootView, id);
      if (viewfinder == null) {
        break missingId;
      }

      id = R.id.viewfinder_box;
      FrameLayout viewfinderBox = ViewBindings.findChildViewById(rootView, id);
      if (viewfinderBox == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException.
      return new ScreenBinding((FrameLayout) rootView, faceGuide, settingsBtn, viewfinder,
          viewfinderBox, web);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
