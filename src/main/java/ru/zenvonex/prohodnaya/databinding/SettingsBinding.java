/*
 * Binds the views of the settings layout to typed fields. inflate builds the tree from
 * R.layout.settings and passes its root to bind. bind looks up eleven child views by ID in a fixed
 * order and either wraps them with the root in a SettingsBinding or throws for the first one not
 * found. The public fields are final and set once by the private constructor, so a binding always
 * refers to one complete view tree.
 */
package ru.zenvonex.prohodnaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zenvonex.prohodnaya.R;

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button chooseBtn;

  @NonNull
  public final TextView chosen;

  @NonNull
  public final Button exitBtn;

  @NonNull
  public final TextView hint;

  @NonNull
  public final EditText login;

  @NonNull
  public final LinearLayout loginBox;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final CheckBox nfcOn;

  @NonNull
  public final EditText password;

  @NonNull
  public final LinearLayout writeBox;

  @NonNull
  public final Button writeBtn;

  private SettingsBinding(@NonNull LinearLayout rootView, @NonNull Button chooseBtn,
      @NonNull TextView chosen, @NonNull Button exitBtn, @NonNull TextView hint,
      @NonNull EditText login, @NonNull LinearLayout loginBox, @NonNull Button loginBtn,
      @NonNull CheckBox nfcOn, @NonNull EditText password, @NonNull LinearLayout writeBox,
      @NonNull Button writeBtn) {
    this.rootView = rootView;
    this.chooseBtn = chooseBtn;
    this.chosen = chosen;
    this.exitBtn = exitBtn;
    this.hint = hint;
    this.login = login;
    this.loginBox = loginBox;
    this.loginBtn = loginBtn;
    this.nfcOn = nfcOn;
    this.password = password;
    this.writeBox = writeBox;
    this.writeBtn = writeBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the narrower LinearLayout type rather than View, so callers can use layout methods
    // on the root without a cast.
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create fitting layout parameters. Attachment
    // is left to the next step, which dereferences parent and so needs it non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Lookups run in the order below and stop at the first miss, so id ends up naming that view.
    // For example, if both login and password were absent, the block would break at login and the
    // message would name only login.
    int id;
    missingId: {
      id = R.id.choose_btn;
      Button chooseBtn = ViewBindings.findChildViewById(rootView, id);
      if (chooseBtn == null) {
        break missingId;
      }

      id = R.id.chosen;
      TextView chosen = ViewBindings.findChildViewById(rootView, id);
      if (chosen == null) {
        break missingId;
      }

      id = R.id.exit_btn;
      Button exitBtn = ViewBindings.findChildViewById(rootView, id);
      if (exitBtn == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.login;
      EditText login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_box;
      LinearLayout loginBox = ViewBindings.findChildViewById(rootView, id);
      if (loginBox == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.nfc_on;
      CheckBox nfcOn = ViewBindings.findChildViewById(rootView, id);
      if (nfcOn == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.write_box;
      LinearLayout writeBox = ViewBindings.findChildViewById(rootView, id);
      if (writeBox == null) {
        break missingId;
      }

      id = R.id.write_btn;
      Button writeBtn = ViewBindings.findChildViewById(rootView, id);
      if (writeBtn == null) {
        break missingId;
      }

      // Binding succeeds only when all eleven views were found, and the root must itself be a
      // LinearLayout or this cast throws ClassCastException.
      return new SettingsBinding((LinearLayout) rootView, chooseBtn, chosen, exitBtn, hint, login,
          loginBox, loginBtn, nfcOn, password, writeBox, writeBtn);
    }
    // The resource name has the form package:type/entry. For example, a missing login field yields
    // "ru.zenvonex.prohodnaya:id/login" in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
