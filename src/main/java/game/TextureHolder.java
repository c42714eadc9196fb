package game;

import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Holds one micro3d texture built from raw data; forModel is passed through to the Texture
 * constructor unchanged.
 */
public final class TextureHolder {
  public Texture texture;

  public TextureHolder(byte[] data, boolean forModel) {
    texture = new Texture(data, forModel);
  }
}
