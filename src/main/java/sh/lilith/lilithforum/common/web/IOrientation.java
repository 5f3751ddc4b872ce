package sh.lilith.lilithforum.common.web;

/** The screen's orientation as an ActivityInfo constant (0 landscape, 1 portrait). */
public interface IOrientation {
    int getCurrentOrientation();

    void setOrientation(int orientation);
}
