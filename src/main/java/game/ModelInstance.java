/*
 * Wraps a Figure built from raw bytes together with its textures, an optional ActionTable, a
 * playback counter and a Transform posture. The constructor gives the figure its textures and
 * starts playback at action 0 with a zeroed counter. Each update call poses the figure for the
 * current counter and advances it, then submits the posture and the instance, all between
 * Renderer.beginScene and Renderer.endScene.
 */
package game;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public final class ModelInstance {

    public Figure figure;
    private ActionTable actionTable;
    
    private int actionIndex;
    /**
     * Counts update calls since the last setAction, and update scales it into a frame value.
     */
    private long time;
    
    private TextureHolder[] textures;
    
    public Transform posture;

    public boolean loop = false;

    public ModelInstance(byte[] figure, byte[] action, TextureHolder[] texture) {
        // A null texture array leaves the figure untextured.
        this.textures = texture;

        this.figure = new Figure(figure);
        this.posture = new Transform();
        this.posture.setIdentity();
        
        if (texture != null) {
            Texture[] figureTextures = new Texture[texture.length];
            for (int i = 0; i < texture.length; i++) {
                figureTextures[i] = texture[i].texture;
            }
            this.figure.setTexture(figureTextures);
        }
        
        if (action != null) {
            this.actionTable = new ActionTable(action);
        }
        this.setAction(0);
    }

    public final void setTexture(TextureHolder texture) {
        this.textures = new TextureHolder[1];
        this.textures[0] = texture;
        this.figure.setTexture(this.textures[0].texture);
    }

    private void setAction(int action) {
        this.actionIndex = action;
        this.time = 0;
    }

    public final void update() {
        Renderer.beginScene();
        if (this.actionTable != null) {
            int t;
            if (this.loop) {
                // The counter is scaled by 1024 and wrapped by the action's frame count; with 5120
                // frames, counter 6 gives 6144 % 5120 = 1024.
                t = ((int) this.time << 10) % this.actionTable.getNumFrames(this.actionIndex);
            } else {
                t = (int) this.time << 10;
            }

            this.figure.setPosture(this.actionTable, this.actionIndex, t);
            ++this.time;
        }
        
        Renderer.world.submit(this.posture);
        Renderer.submit(this);
        
        Renderer.endScene();
    }
}
