/*
 * Provides vertex buffers for OpenGL ES 2.0, backed by direct float buffers in native byte order.
 * The length given to createBuffer counts floats, and positions and limits are float indices. The
 * upload calls convert sizes and offsets to bytes.
 */
package com.ml.planik.platform.impl;

import android.opengl.GLES20;

import com.ml.planik.platform.Platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBufferFactory implements Platform.VertexBufferFactory {

  @Override
  public Platform.VertexBuffer createBuffer(int length) {
    return new GlFloatBuffer(length);
  }

  private static class GlFloatBuffer implements Platform.VertexBuffer {
    private FloatBuffer floatBuffer;

    private GlFloatBuffer(int length) {
      // Four bytes per float; the GLES20 bindings read vertex data from direct memory in native
      // byte order.
      ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length * 4);
      byteBuffer.order(ByteOrder.nativeOrder());
      floatBuffer = byteBuffer.asFloatBuffer();
    }

    @Override
    public int getPosition() {
      return floatBuffer.position();
    }

    @Override
    public void put(float v) {
      floatBuffer.put(v);
    }

    @Override
    public void setPosition(int pos) {
      floatBuffer.position(pos);
    }

    @Override
    public void setAttribPointer(int aMatrix, int big, int small) {
      // Passes the client-side buffer, so OpenGL reads vertex data from it directly; the last int
      // is the stride in bytes.
      GLES20.glVertexAttribPointer(aMatrix, big, GLES20.GL_FLOAT, false, small,
          floatBuffer);
    }

    @Override
    public void upload() {
      // Sends the whole capacity, whatever the limit is set to, as static draw data for the
      // currently bound array buffer.
      int size = floatBuffer.capacity() * 4;
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, floatBuffer,
          GLES20.GL_STATIC_DRAW);
    }

    @Override
    public void setLimit(int limit) {
      floatBuffer.limit(limit);
    }

    @Override
    public void uploadSub(int offset) {
      // The offset counts floats and is turned into bytes here; the size is again the full
      // capacity, so the offset plus the capacity must fit within the storage already allocated
      // for the bound buffer.
      GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * 4, floatBuffer.capacity() * 4, floatBuffer);
    }
  }
}
