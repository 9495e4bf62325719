uniform mat4 u_Matrix;
attribute vec4 a_Position;
attribute vec2 a_Frame;
varying vec2 v_Frame;

void main() {
    v_Frame = a_Frame;
    gl_Position = u_Matrix * a_Position;
}
