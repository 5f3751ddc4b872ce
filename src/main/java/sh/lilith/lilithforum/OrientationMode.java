package sh.lilith.lilithforum;

/**
 * How the forum screen is oriented: LANDSCAPE and PORTRAIT lock it, ROTATABLE lets the page switch
 * and restores the player's last choice.
 */
public enum OrientationMode {
    LANDSCAPE, PORTRAIT, ROTATABLE
}
