package yo.lib.mp.model.radar

/**
 * The radar part of the model. The radar's screens keep their own state; the model only holds
 * this part so that they share one instance.
 */
class YoRadar
