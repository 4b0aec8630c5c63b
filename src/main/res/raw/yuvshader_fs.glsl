// Fragment shader of SlingshotGLLayer: YUV to RGB from three planes (I420) or two (NV12, chroma
// as luminance and alpha); a held stream is dimmed and a locked one tinted.
precision mediump float;
varying vec2 v_texcoord;
uniform sampler2D s_texture_y;
uniform sampler2D s_texture_u;
uniform sampler2D s_texture_v;
uniform int numplanes;
uniform int hold;
uniform int locked;

void main()
{
    float y = texture2D(s_texture_y, v_texcoord).r;
    float u;
    float v;
    if (numplanes == 2) {
        vec4 uv = texture2D(s_texture_u, v_texcoord);
        u = uv.r - 0.5;
        v = uv.a - 0.5;
    } else {
        u = texture2D(s_texture_u, v_texcoord).r - 0.5;
        v = texture2D(s_texture_v, v_texcoord).r - 0.5;
    }
    y = 1.1643 * (y - 0.0625);
    vec3 rgb = vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u);
    if (hold == 1) {
        rgb = rgb * 0.35;
    }
    if (locked == 1) {
        rgb = mix(rgb, vec3(0.0, 0.0, 0.5), 0.4);
    }
    gl_FragColor = vec4(rgb, 1.0);
}
