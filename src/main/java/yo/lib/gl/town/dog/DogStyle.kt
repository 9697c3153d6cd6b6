package yo.lib.gl.town.dog

/**
 * The coat colour of a dog.
 */
class DogStyle(val color: Int)
