/*
 * Shows a PIN pad with a title, a description, a feedback line and one dot per required digit.
 * Callers set title, description and requiredPinLength before the view is created, then listen on
 * onPinEntered. It emits the full PIN once enough digits are typed, or null followed by completion
 * on cancel. After a PIN is emitted, digit input stays locked until showVerifyPinFailed,
 * showVerifyPin or showFeedback runs refreshUI, which clears the PIN and unlocks input.
 */
package com.mellarel.security.fidoauthenticators;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellarel.rx.subjects.PublishSubject;

public class FidoPinAuthenticationFragment extends Fragment {

  String title = null;
  String description = null;

  /**
   * Read only in onCreateView to size the dot row. With 0 there are no dots, and the first digit
   * pressed emits at once.
   */
  int requiredPinLength = 0;

  final PublishSubject<String> onPinEntered = PublishSubject.create();

  /**
   * This string resource is shown in the feedback view; it is kept in a field so that every
   * refreshUI redisplays it.
   */
  int feedbackMessage = R.string.ggl_pin_enter;

  TextView mFeedbackTextView;
  private String mPin = "";
  /**
   * Becomes false when a PIN is emitted and true again only in refreshUI, so extra taps cannot
   * lengthen a submitted PIN.
   */
  private Boolean mCanEnterPin = true;
  GridLayout mKeypadCodeGrid;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    Utils.verifyMainThread();

    View view = inflater.inflate(R.layout.ggl_pin_screen, container, false /* attachToRoot */);
    view.setFitsSystemWindows(true);
    ((TextView) view.findViewById(R.id.ggl_pin_title)).setText(title);
    ((TextView) view.findViewById(R.id.ggl_pin_description)).setText(description);

    View backspaceButton = view.findViewById(R.id.ggl_pin_backspace);
    backspaceButton.setOnClickListener(v -> onBackspaceClicked());

    TextView cancelButton = view.findViewById(R.id.ggl_pin_cancel);
    cancelButton.setOnClickListener(v -> onCancelledClicked());

    mFeedbackTextView = view.findViewById(R.id.ggl_pin_feedback);

    GridLayout keyPadGrid = view.findViewById(R.id.ggl_pin_keypad);

    // Keypad children map to KeypadItem by position, so child 0 is ONE and child 9 is ZERO; the
    // layout must list at most ten keys in that order.
    for (int index = 0; index < keyPadGrid.getChildCount(); index++) {
      View child = keyPadGrid.getChildAt(index);
      FidoPinAuthenticationFragment.KeypadItem keypadItem =
          FidoPinAuthenticationFragment.KeypadItem.values()[index];

      child.setOnClickListener(
          v -> {
            onKeypadItemClicked(keypadItem);
          });
    }

    mKeypadCodeGrid = view.findViewById(R.id.ggl_pin_keypad_code);
    mKeypadCodeGrid.setColumnCount(requiredPinLength);

    // One empty dot is added per required digit; refreshKeypadCodeDots later fills them.
    for (int index = 0; index < requiredPinLength; index++) {
      ImageView keypadCodeItemView =
          (ImageView)
              inflater.inflate(
                  R.layout.ggl_pin_keypad_code_item, mKeypadCodeGrid, false /* attachToRoot */);
      mKeypadCodeGrid.addView(keypadCodeItemView, index);
    }

    // Retained across configuration changes, so the subject and entered state survive recreation.
    setRetainInstance(true);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Initial state is applied only once the views exist, because refreshUI touches them.
    refreshUI();
  }

  /**
   * Verification of the entered pin failed. Animate the code and allow the user to re-enter the
   * code.
   */
  void showVerifyPinFailed() {
    Utils.verifyMainThread();

    // Animate the code, and refresh the code after the animation is finished.
    animateShake(mKeypadCodeGrid, this::refreshUI);
  }

  /** The pin was entered. Animate and show the verification message. */
  void showVerifyPin() {
    Utils.verifyMainThread();

    // Animate, then show the message.
    animateOutIn(mKeypadCodeGrid, () -> showFeedback(R.string.ggl_pin_verify));
  }

  void showFeedback(int messageResourceID) {
    feedbackMessage = messageResourceID;
    refreshUI();
  }

  private void refreshFeedbackView() {
    Utils.verifyMainThread();
    mFeedbackTextView.setText(feedbackMessage);
  }

  /**
   * Clears the PIN, empties the dots and shows the stored feedback before unlocking input.
   */
  private void refreshUI() {
    mPin = "";
    refreshKeypadCodeDots();
    refreshFeedbackView();
    mCanEnterPin = true;
  }

  private void onCancelledClicked() {
    // Null signals cancellation; completing the subject ends the stream for its subscribers.
    onPinEntered.onNext(null);
    onPinEntered.onCompleted();
  }

  private void onBackspaceClicked() {
    // Backspace also works while input is locked; on an empty PIN it leaves the PIN empty.
    mPin = mPin.length() <= 1 ? "" : mPin.substring(0, mPin.length() - 1);
    refreshKeypadCodeDots();
  }

  private void onKeypadItemClicked(FidoPinAuthenticationFragment.KeypadItem keypadItem) {
    if (mCanEnterPin) {
      mPin = mPin + keypadItem.getValue();
      refreshKeypadCodeDots();

      // With a length of 4, the fourth digit emits, for example "1234", and locks input.
      if (mPin.length() >= requiredPinLength) {
        onPinEntered.onNext(mPin);
        mCanEnterPin = false;
      }
    }
  }

  private void refreshKeypadCodeDots() {
    Utils.verifyMainThread();
    for (int index = 0; index < mKeypadCodeGrid.getChildCount(); index++) {
      ImageView child = (ImageView) mKeypadCodeGrid.getChildAt(index);
      child.setImageResource(
          mPin.length() <= index
              ? R.drawable.ic_ggl_pin_circle
              : R.drawable.ic_ggl_pin_circle_fill);
    }
  }

  private void animateShake(View view, Runnable onAnimationEnd) {
    Utils.verifyMainThread();
    // Swings sideways with shrinking offsets over 300 ms and ends at 0, so the grid returns to its
    // resting position.
    ObjectAnimator shakeAnimator =
        ObjectAnimator.ofFloat(
                view,
                "translationX",
                0.0f,
                25.0f,
                -25.0f,
                25.0f,
                -25.0f,
                15.0f,
                -15.0f,
                6.0f,
                -6.0f,
                0.0f)
            .setDuration(300);

    shakeAnimator.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationEnd(Animator animation) {
            onAnimationEnd.run();
          }

          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {}
        });

    shakeAnimator.start();
  }

  private void animateOutIn(View view, Runnable onAnimationEnd) {
    Utils.verifyMainThread();
    view.animate()
        .alpha(0.0f)
        .scaleX(0.0f)
        .scaleY(0.0f)
        .setDuration(200)
        .withEndAction(
            () -> {
              // After the 200 ms shrink and fade, the grid is restored instantly before the
              // callback shows feedback.
              mKeypadCodeGrid.animate().alpha(1.0f).scaleY(1.0f).scaleX(1.0f).setDuration(0);
              onAnimationEnd.run();
            });
  }

  /** All the items on the Keypad */
  enum KeypadItem {
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    ZERO;

    /**
     * Returns the digit that is appended to the PIN; every constant has a case, so the default
     * branch is never reached.
     */
    String getValue() {
      switch (this) {
        case ONE:
          return "1";
        case TWO:
          return "2";
        case THREE:
          return "3";
        case FOUR:
          return "4";
        case FIVE:
          return "5";
        case SIX:
          return "6";
        case SEVEN:
          return "7";
        case EIGHT:
          return "8";
        case NINE:
          return "9";
        case ZERO:
          return "0";
        default:
          throw new FatalError("No value for KeypadItem: " + this);
      }
    }
  }
}
