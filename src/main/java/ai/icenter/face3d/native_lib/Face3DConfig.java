package ai.icenter.face3d.native_lib;

/**
 * Settings handed to the native 3D face instance by Face3DWrapper.createInstance.
 */
public class Face3DConfig {
}
