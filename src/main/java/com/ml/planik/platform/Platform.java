/*
 * Holds the app-wide platform services as static fields, most of them created at class load with
 * their Android implementations, and declares the small interfaces those services implement. init
 * binds the dialog service and the string resources to an Activity and creates the user symbol
 * adapter, so it has to run before any of these are used. planStore is never assigned in this
 * class and stays null until it is set from outside.
 */
package com.ml.planik.platform;

import android.app.Activity;
import android.graphics.Paint;

import com.ml.planik.android.AndroidDialogs;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.android.AndroidStrings;
import com.ml.planik.android.Base64Codec;
import com.ml.planik.android.HandlerFactory;
import com.ml.planik.android.activity.plan.UserSymbolsAdapter;
import com.ml.planik.android.properties.PreferenceFactory;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.impl.GlBufferFactory;
import com.ml.planik.view.render.SceneBuilder.Mesh;

/**
 * Root of the platform abstractions.
 */
public final class Platform {

  /**
   * Float buffer holding vertex data for OpenGL.
   */
  public static interface VertexBuffer {

    /**
     * Positions, limits and lengths here count floats; the GL implementation converts them to
     * bytes wherever OpenGL expects bytes.
     */
    int getPosition();

    void put(float v);

    void setPosition(int pos);

    /**
     * The GL implementation passes these as the index, component count and stride of
     * glVertexAttribPointer, with float data that is not normalized; the stride is in bytes.
     */
    void setAttribPointer(int position, int elemLength, int totalLength);

    void upload();

    void setLimit(int limit);

    /**
     * The offset counts floats; the GL implementation multiplies it by 4 for glBufferSubData.
     */
    void uploadSub(int offset);
  }

  public static interface Invalidator {
    void invalidate();
  }

  /** Factory of vertex buffers. */
  public static interface VertexBufferFactory {
    /** Creates a buffer for the given count of floats. */
    VertexBuffer createBuffer(int length);
  }

  /** Converts between bytes and strings. */
  public static interface ByteCodec {
    byte[] decode(String string);

    String encode(byte[] data);
  }

  public static interface PlanStore {

    public boolean save(XmlElement plan);

    public boolean exists();

    public XmlElement load(Model model, IdGenerator ids);
  }

  public static interface Renderer {

    void flush();

    void clear();

    int findIndex(int programId, String name);

    void drawItem(Level level, Mesh mesh);

    void drawLayer(Mesh mesh);

    void transformPoints(float[] src, float[] dst);

    float[] mapPoint(float x, float y, float z);

    void drawItemOverlay(Level level, Mesh mesh);
  }

  public static interface Handle {}

  public static interface Callback {
    void accept(int value);
  }

  public static interface CallbackFactory {
    Callback create(Invalidator source);
  }

  public static final DialogService dialogs = new AndroidDialogs();

  /**
   * This is the same object as dialogs under a second name, so both fields share the one activity
   * binding that init sets.
   */
  public static final DialogService textCodec = dialogs;

  public static final Canvas2 canvas = new BitmapCanvas(new Paint(), null, null, null);
  public static final Resources2 resources = new AndroidStrings();

  public static final ByteCodec byteCodec = new Base64Codec();

  /**
   * Null until init runs, because the adapter is built from the Activity.
   */
  public static UserSymbolsAdapter userSymbols;

  public static final ScriptApi properties = new PreferenceFactory();

  /**
   * Not assigned in this class; null until it is set from outside.
   */
  public static PlanStore planStore;

  public static final CallbackFactory callbackFactory = new HandlerFactory();

  public static final VertexBufferFactory bufferFactory = new GlBufferFactory();

  /**
   * Builds a separate canvas on every call instead of returning the shared one.
   */
  public static Canvas2 createCanvas(int extent) {
    return new BitmapCanvas(extent);
  }

  /**
   * The casts hold because dialogs and resources are created above as AndroidDialogs and
   * AndroidStrings; calling init again passes them the new activity and replaces the symbol
   * adapter.
   */
  public static void init(Activity context) {
    ((AndroidDialogs) dialogs).setActivity(context);
    ((AndroidStrings) resources).setContext(context);
    userSymbols = new UserSymbolsAdapter(context);
  }


}
