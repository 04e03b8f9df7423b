attribute vec4 aPosition;
attribute vec2 aTexPosition;
uniform mat4 uMVPMatrix;
varying vec2 vTexPosition;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexPosition = aTexPosition;
}
