/*
 * Builds the GLES 2.0 program used for shaded drawing. The vertex shader passes eye-space
 * position, normal and per-vertex color, and the fragment shader scales that color by a clamped,
 * distance-attenuated diffuse term. linkProgram gets both shaders from sceneRenderer.updater,
 * links them and then frees the shader objects, checking GL errors after each phase.
 */
package com.ml.planik.view.render;

import android.opengl.GLES20;

class ShaderProgram {
    static int createDefaultProgram(SceneRenderer sceneRenderer) {
        // Normals are transformed with w=0, so the translation in u_MVMatrix does not move them.
        // The color factor mult = 0.6 + 0.4 * diffuse never drops below 0.6. Example: a surface
        // facing the light at distance 10 gets attenuation 1/(1+0.015*100)=0.4, so mult = 0.6+0.16
        // = 0.76.
        return linkProgram(sceneRenderer,
                "uniform mat4 u_MVPMatrix;"
                        + "uniform mat4 u_MVMatrix;"
                        + "attribute vec4 a_Position;"
                        + "attribute vec3 a_Normal;"
                        + "attribute vec3 a_Color;"
                        + "varying vec3 v_Position;"
                        + "varying vec3 v_Normal;"
                        + "varying vec3 v_Color;"
                        + "void main() {"
                        + "  v_Position = vec3(u_MVMatrix * a_Position);"
                        + "  v_Color = a_Color;"
                        + "  v_Normal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));"
                        + "  gl_Position = u_MVPMatrix * a_Position;"
                        + "}",
                "precision mediump float;"
                        + "uniform vec3 u_LightPos;"
                        + "varying vec3 v_Position;"
                        + "varying vec3 v_Normal;"
                        + "varying vec3 v_Color;"
                        + "void main() {"
                        + "  float distance = length(u_LightPos - v_Position);"
                        + "  vec3 lightVector = normalize(u_LightPos - v_Position);"
                        + "  float diffuse = max(dot(v_Normal, lightVector), 0.1);"
                        + "  diffuse = diffuse * (1.0 / (1.0 + (0.015 * distance * distance)));"
                        + "  float mult = 0.6 + 0.4*diffuse;"
                        + "  gl_FragColor = vec4(v_Color.x*mult, v_Color.y*mult, v_Color.z*mult, 1);"
                        + "}",
                "");
    }

    /**
     * msg only tags the error-check labels; createDefaultProgram passes an empty one.
     */
    static int linkProgram(SceneRenderer sceneRenderer, String vertexShaderCode, String fragmentShaderCode, String msg) {
        int vertexShader = sceneRenderer.updater.findIndex(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = sceneRenderer.updater.findIndex(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        int program = GLES20.glCreateProgram();
        sceneRenderer.checkGlError("s.gs#1-" + msg);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        sceneRenderer.checkGlError("s.gs#2-" + msg);
        // A linked program no longer needs its shader objects, so they are detached and deleted to
        // free them while the program stays usable.
        GLES20.glDetachShader(program, vertexShader);
        GLES20.glDetachShader(program, fragmentShader);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        sceneRenderer.checkGlError("s.gs#3-" + msg);
        return program;
    }
}
