package com.ml.planik.platform;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;

/**
 * Dialogs the editor asks the user through; the answers come back to callbacks.
 */
public interface DialogService {

  /** A button of a text input that inserts text, e.g. a template tag. */
  interface InputOption {
    /** String resource naming the option. */
    int getId();

    /** The inserted text. */
    String getLabel();

    /** Where the cursor goes in the inserted text. */
    int getLength();

    default String getText() {
      return getLabel();
    }

    default int getCursorOffset() {
      return getLength();
    }
  }

  /** The answer to a dialog. */
  interface ResultCallback<T> {
    void onResult(T result);

    /** The dialog was dismissed without an answer. */
    default void onCancel() {
    }
  }

  /** The level chosen in the level chooser. */
  interface ItemChoiceCallback {
    void onChoose(Level item);
  }

  /** Lets the user choose one of the levels of the model. */
  void showLevelChooser(Model model, ItemChoiceCallback callback);

  /**
   * Asks for a text.
   *
   * @param title     the title, or the name of its string resource
   * @param inputType string array resource of names that the field suggests, 0 for none
   * @param options   buttons inserting text, or null
   */
  void showTextInput(boolean multiline, String title, String text, int inputType, InputOption[] options,
      ResultCallback<String> callback);

  /** As {@link #showTextInput(boolean, String, String, int, InputOption[], ResultCallback)}; either flag asks for a multi-line field. */
  default void showTextInput(boolean multiline, String title, String text, int inputType, InputOption[] options,
      ResultCallback<String> callback, boolean multilineToo) {
    showTextInput(multiline || multilineToo, title, text, inputType, options, callback);
  }

  default void showInput(String title, String text, int inputType, InputOption[] options, ResultCallback<String> callback) {
    showTextInput(false, title, text, inputType, options, callback);
  }

  default void prompt(String title, String text, int inputType, InputOption[] options, ResultCallback<String> callback) {
    showTextInput(false, title, text, inputType, options, callback);
  }

  default void showInput(String title, String text, int inputType, InputOption[] options, ResultCallback<String> callback,
      boolean multiline) {
    showTextInput(multiline, title, text, inputType, options, callback);
  }

  default void prompt(String title, String text, int inputType, InputOption[] options, ResultCallback<String> callback,
      boolean multiline) {
    showTextInput(multiline, title, text, inputType, options, callback);
  }

  /** Asks a yes or no question; the answer is true for the positive button. */
  void showMessage(int message, int negative, int positive, ResultCallback<Boolean> callback);

  default void confirm(int message, int positive, int negative, ResultCallback<Boolean> callback) {
    showMessage(message, negative, positive, callback);
  }

  /** Asks for a length in the given unit. */
  void input(String title, double value, Model.Unit unit, ResultCallback<Double> callback);

  /** Lets the user pick one of the items. */
  <T> void pick(T[] items, T current, ResultCallback<T> callback);
}
