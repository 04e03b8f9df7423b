#extension GL_OES_EGL_image_external : require
precision mediump float;
// Unit 0: the first shot, frozen; unit 1: the live camera.
uniform samplerExternalOES uTexture0;
uniform samplerExternalOES uTexture1;
varying vec2 vTexPosition;
void main() {
    // Red from the left picture, green and blue from the right one, as in the saved _rb picture.
    vec4 left = texture2D(uTexture0, vTexPosition);
    vec4 right = texture2D(uTexture1, vTexPosition);
    gl_FragColor = vec4(left.r, right.g, right.b, 1.0);
}
