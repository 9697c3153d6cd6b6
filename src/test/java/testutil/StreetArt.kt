package testutil

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import dragonBones.objects.AnimationData
import dragonBones.objects.ArmatureData
import dragonBones.objects.BoneData
import dragonBones.objects.DBTransform
import dragonBones.objects.DragonBonesData
import fb.MpFbDisplayObject
import fb.MpFbRegion
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.file.FileCache
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.TaskBase
import timing.Ticker
import app.weather.landscape.WeatherStage
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.StreetLife
import app.scene.registry.TownLandscapeFactory
import app.town.street.TownStreetLife
import americana.AmericanaStreetLife
import app.scene.registry.AmericanaFactory
import yo.lib.mp.gl.landscape.core.Landscape
import town.ShopHousePart
import landscape2.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The street actors' atlas as code (the art files are not in the tree): each symbol a container
 * with a body (an image [width] wide, so that a vehicle has its size, the [parts] that a bus
 * looks up in its body, and a bunny car's eggs), and empty containers named
 * [parts] (each holding the same names again) for the pieces that the actors look up; [images]
 * are plain images (lights, beacons).
 */
fun streetActorsTree(renderer: MpPixiRenderer, symbols: List<String>, images: List<String>, parts: List<String>, width: Float = 140f,
                     extra: List<MpFbDisplayObject> = emptyList()): SpriteTree {
    val texture = PixiTexture(renderer.textureManager, 0)
    renderer.textureManager.textures.add(texture)
    fun image(name: String, w: Float, visible: String? = null) =
        MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0, visible = visible, region = MpFbRegion(0f, 0f, w, 40f))
    // a school bus's cabin has a body of its own, and its kids sit in "kids" as k1 to k7
    val inner = mapOf("cabin" to listOf("body"), "kids" to (1..7).map { "k$it" })
    fun part(name: String, depth: Int): MpFbDisplayObject = MpFbDisplayObject(name = name,
        children = (if (depth > 0) parts.map { part(it, depth - 1) } else emptyList()) + (inner[name] ?: emptyList()).map { MpFbDisplayObject(name = it) })
    // a bunny car's body holds its eggs, egg1 to egg3
    val eggs = (1..3).map { MpFbDisplayObject(name = "egg$it", children = listOf(part("colorLayer", 0), part("spots", 0))) }
    fun body() = MpFbDisplayObject(name = "body", children = listOf(image("bodyImage", width)) + parts.map { part(it, 0) } + eggs)
    fun symbol(name: String) = MpFbDisplayObject(name = name, visible = "true", children = listOf(body()) + parts.map { part(it, 1) })
    return SpriteTree(texture, MpFbDisplayObject(children = symbols.map { symbol(it) } + images.map { image(it, 10f, "true") } + extra))
}

/**
 * Gives the street life's actor preload its results, as if the atlas and skeleton files had
 * loaded: when the landscape starts the preload, it finishes at once with [tree] and [armatures].
 * Call it once the street life is initialised and before its preload starts (the landscape's
 * initSignal).
 */
fun givePreloadedArt(streetLife: StreetLife, renderer: MpPixiRenderer, tree: SpriteTree, armatures: ArmatureFactoryRegistry) {
    val preload = streetLife.requestCompositePreloadTask() as ClassicTownActorsPreloadTask
    val treeTask = object : PixiRendererTask(renderer) {}
    treeTask.spriteTree = tree
    val armatureTask = ArmatureFactoryCollectionLoadTask("landscape/share/town/man")
    armatureTask.result = armatures
    fun set(owner: Class<*>, name: String, value: Any) =
        owner.getDeclaredField(name).also { it.isAccessible = true }.set(preload, value)
    set(ClassicTownActorsPreloadTask::class.java, "spriteTreeLoadTask", treeTask)
    set(ClassicTownActorsPreloadTask::class.java, "armatureFactoryCollectionLoadTask", armatureTask)
    // The loads are done: the preload's start does not make them again.
    set(TaskBase::class.java, "isInitialized", true)
}

/** A man's, woman's or child's bones as the bodies look them up, each with its parent. */
private val MAN_BONES = listOf("Body" to null, "CoatBody" to "Body", "PelvisFront" to "Body", "Head" to "Body", "ThighLeft" to "Body", "LegLeft" to "ThighLeft", "ThighRight" to "Body",
    "LegRight" to "ThighRight", "HandLeft" to "Body", "HandRight" to "Body", "HandDown" to "Body", "HandUmbrella" to "Body", "Umbrella" to "HandUmbrella")

/** The garments and faces that a man's, woman's or child's body may add to a bone, by name. */
private val MAN_PARTS = ("skin brow hair baldHair beard moustache glasses sunglasses medMask helmet helmetVisor helmetGlass coat winterJacket " +
    "jacket tshirt tShirtStripes shirtLong shirtCollar shirtChest bodyChest tie bowTie scarf buttons pelvis pants sock shoe shoe2 sleeve " +
    "shortSleeve diplomat portfel violin cup cap hat ushanka baseballHat cylinder panama militaryHat peakedHat summerHat umbrella_plain " +
    "umbrella_plain_fg face collar blouse skirt miniSkirt strap glove handBag bigBag boot dress backpack shirt jacketLong jacketShort " +
    "hairShort hairLong hair1 hair2 hair3 hatBack beret beanie peakedCap baseballCap edge hoodOff hoodOn summerHat leg thigh").split(" ")

/**
 * A man's skeleton [name] as code: "Profile", "Front", "Back", "Sit" and "SitFront" armatures of [MAN_BONES],
 * each bone showing the atlas node "<name>_<bone>" (a 10 x 40 image, and every part of [MAN_PARTS]
 * to be added by name); each armature has a looping "walk" of one second that swings the legs
 * (0.4 rad each way), a still "default" and still sitting postures "posture1" to "posture9", and
 * one-second "drinkUp" and "drinkDown" that raise and lower the right hand (played once). Returns the skeleton and the atlas nodes.
 */
fun manSkeleton(name: String): Pair<DragonBonesData, List<MpFbDisplayObject>> {
    val skeleton = DragonBonesData(name)
    for (armature in listOf("Profile", "Front", "Back", "Sit", "SitFront")) {
        val data = ArmatureData(armature)
        for ((bone, parent) in MAN_BONES) data.addBone(BoneData(bone, parent, DBTransform(0f, if (parent == null) -60f else 10f, 0f, 1f, 1f), "${name}_$bone"))
        val walk = AnimationData("walk", 1000L, 0)
        for ((leg, sign) in listOf("LegLeft" to 1f, "LegRight" to -1f))
            for ((time, k) in listOf(0L to 1f, 500L to -1f, 1000L to 1f)) walk.addFrame(leg, time, DBTransform(0f, 0f, 0.4f * sign * k, 1f, 1f))
        data.addAnimation(walk)
        data.addAnimation(AnimationData("default", 1000L, 0))
        for (posture in 1..9) data.addAnimation(AnimationData("posture$posture", 1000L, 0))
        for ((drink, from, to) in listOf(Triple("drinkUp", 0f, -1f), Triple("drinkDown", -1f, 0f))) {
            val animation = AnimationData(drink, 1000L, 1)
            animation.addFrame("HandRight", 0L, DBTransform(0f, 0f, from, 1f, 1f))
            animation.addFrame("HandRight", 1000L, DBTransform(0f, 0f, to, 1f, 1f))
            data.addAnimation(animation)
        }
        skeleton.addArmatureData(data)
    }
    val image = MpFbDisplayObject(name = "image", type = "image", x = 0.0, y = 0.0, region = MpFbRegion(0f, 0f, 10f, 40f))
    val nodes = MAN_BONES.map { (bone, _) ->
        MpFbDisplayObject(name = "${name}_$bone", visible = "true",
            children = listOf(MpFbDisplayObject(name = "look", children = listOf(image))) + MAN_PARTS.map { MpFbDisplayObject(name = it, visible = "false") })
    }
    return Pair(skeleton, nodes)
}

/** A cat's bones by armature, as CatBody looks them up (the first bone is the others' parent). */
val CAT_ARMATURES = (listOf("Head", "Tail") + (1..4).flatMap { l -> (1..(if (l < 3) 4 else 3)).map { "L$l$it" } }).let { legs ->
    mapOf("Profile" to listOf("Body") + legs, "SitDown" to listOf("body", "stripe"), "SitUp" to listOf("body", "stripe")) }

/** A dog's bones by armature, as DogBody tints them (the first bone is the others' parent). */
val DOG_ARMATURES = mapOf("Profile" to listOf("BodyAll") + (1..4).flatMap { l -> (1..3).map { "L$l$it" } }, "Sit" to listOf("BodyAll"))

/**
 * A four-legged creature's skeleton [name] as code: each armature of [armatures] with its bones, each
 * showing the atlas node "<name>_<bone>" (a container with a 20 x 10 "body" image and a "stripe"); a
 * looping "walk" of one second swings the bone "L11" (0.4 rad each way), and "default" stands still.
 */
fun creatureSkeleton(name: String, armatures: Map<String, List<String>>): Pair<DragonBonesData, List<MpFbDisplayObject>> {
    val skeleton = DragonBonesData(name)
    for ((armature, bones) in armatures) {
        val data = ArmatureData(armature)
        bones.forEachIndexed { i, bone -> data.addBone(BoneData(bone, if (i == 0) null else bones[0], DBTransform(0f, 0f, 0f, 1f, 1f), "${name}_$bone")) }
        val walk = AnimationData("walk", 1000L, 0)
        for ((time, k) in listOf(0L to 1f, 500L to -1f, 1000L to 1f)) walk.addFrame("L11", time, DBTransform(0f, 0f, 0.4f * k, 1f, 1f))
        data.addAnimation(walk)
        data.addAnimation(AnimationData("default", 1000L, 0))
        skeleton.addArmatureData(data)
    }
    fun image(n: String) = MpFbDisplayObject(name = n, type = "image", x = 0.0, y = 0.0, region = MpFbRegion(0f, 0f, 20f, 10f))
    val nodes = armatures.values.flatten().toSet().map { MpFbDisplayObject(name = "${name}_$it", visible = "true", children = listOf(image("body"), image("stripe"))) }
    return Pair(skeleton, nodes)
}

/**
 * Opens the town as the landscape load does it (init, preload, then into a host on a 1000 x 600
 * stage) at ten in the morning, with the cars' art (made here) handed to the street life's preload
 * before it runs. The season art is not in the tree either, so the season book attaches none of its
 * parts: its display root is put on stage as the book does when the art arrives, with only the
 * street's café tables in it, and the street life alone is attached there. With [men], the
 * gentleman's, woman's, boy's and girl's skeletons ([manSkeleton]) are handed over too; with
 * [creatures], a cat's and a dog's ([creatureSkeleton]).
 */
fun openTownStreetLife(men: Boolean = false, creatures: Boolean = false): Pair<TownStreetLife, LandscapeContext> {
    val town = TownLandscapeFactory()
    val cars = listOf("WvBug", "Fiat500", "Kopeika", "Taxi", "Lorry", "Bus", "Hippobus", "Ambulance", "Rover", "FordBunny")
    val cafe = node("cafe", listOf(node("table1", listOf(node("vase"))), node("table2", listOf(node("vase")))))
    val context = openStreetLife(town, NativeLandscapeIds.TOWN, { town.getStreetLife() }, cars, listOf(cafe), men, creatures)
    return Pair(town.getStreetLife(), context)
}

/** Opens the american town as [openTownStreetLife] opens the town, with its own cars and café tables. */
fun openAmericanaStreetLife(): Pair<AmericanaStreetLife, LandscapeContext> {
    val americana = AmericanaFactory()
    val cars = listOf("FordCrown", "FordBunny", "Mustang", "Taxi", "Lorry", "SchoolBus", "Ambulance", "Rover")
    val tables = (1..2).map { node("cafeTable$it", listOf(node("vase"))) }
    val context = openStreetLife(americana, NativeLandscapeIds.AMERICANA, { americana.streetLife }, cars, tables, men = false, creatures = false)
    return Pair(americana.streetLife, context)
}

/**
 * Opens [landscape] ([id]) with its street life ([streetLifeOf], once attached) given the cars' art
 * ([carNames]) and, with [men] and [creatures], the skeletons; [streetNodes] are the street's own
 * art (its café tables).
 */
private fun openStreetLife(landscape: Landscape, id: String, streetLifeOf: () -> StreetLife, carNames: List<String>, streetNodes: List<DisplayObjectContainer>,
                           men: Boolean, creatures: Boolean): LandscapeContext {
    val cars = carNames.map { it + "Symbol" }
    val decorations = listOf("Pizza", "IceCream", "HotDog", "Bread", "Milk", "Meat", "Post").map { "Lorry$it" } + listOf("HippoFlower", "HippoPacific", "HippoHeart")
    val pieces = listOf("back", "backOverlay2", "body2", "cabin", "cabin2", "checkers", "closed", "color1", "color2", "color3",
        "colorLayer", "colorLorry", "coupe", "flag", "flasher", "kids", "neonLogo", "open", "policeLogo", "policeStripe", "roof2", "sport", "spots", "taxi_light")
    val renderer = testRenderer(1000, 600)
    val stage = testStage(renderer)
    val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
    showMoment(context, "2026-06-15T10:00:00Z", null)
    landscape.attach(context, LandscapeInfo(id).also { it.manifest = LandscapeManifest() })
    val streetLife = streetLifeOf()
    val skeletons = (if (men) listOf("gentleman", "woman", "boy", "girl").associateWith { manSkeleton(it) } else emptyMap()) +
        (if (creatures) mapOf("cat" to creatureSkeleton("cat", CAT_ARMATURES), "dog" to creatureSkeleton("dog", DOG_ARMATURES)) else emptyMap())
    val tree = streetActorsTree(renderer, cars + decorations, listOf("HeadLight", "BeaconLight_Lamp", "BeaconLight_Ray"), pieces,
        extra = skeletons.values.flatMap { it.second })
    val armatures = ArmatureFactoryRegistry(tree)
    skeletons.forEach { (name, skeleton) -> armatures.registerSkeletonData(name, skeleton.first) }
    givePreloadedArt(streetLife, renderer, tree, armatures)
    preloadAndHost(landscape, context, stage, streetLife.parent as SpriteTreeSeasonBook, listOf(node("streetLife", streetNodes)))
    streetLife.attach()
    return context
}

/**
 * A shop's house art as code ([name], its part's path), as [ShopHousePart] looks it up: its body,
 * its windows w0 to w7 (night clips), the street door's day clip with a leaf, and the door's back
 * clips. It is put on stage beside the street life (see [openTownStreetLife]) and the house is
 * attached, so that its door takes men in.
 */
fun attachShopHouse(streetLife: TownStreetLife, house: ShopHousePart, name: String) {
    val door = node("door_day", listOf(node("door", listOf(node("body")))))
    val art = node(name, listOf(node("body"), node("windows_night", (0..7).map { node("w$it") }), door, node("door_back"), node("door_back_night")))
    (checkNotNull(streetLife.container.parent)).addChild(art)
    house.attach()
}

/** An empty container named [name], holding [children]: season art's places, made in code. */
private fun node(name: String, children: List<DisplayObjectContainer> = emptyList()) =
    DisplayObjectContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }

/**
 * Preloads [landscape] (clearing a season download that an earlier test of this JVM left running,
 * which would hold this one behind it) and puts it into a host on [stage] (1000 x 600); the display
 * root of its season [book] is put on stage with [nodes], as the book does when its art arrives.
 */
fun preloadAndHost(landscape: Landscape, context: LandscapeContext, stage: WeatherStage, book: SpriteTreeSeasonBook,
                   nodes: List<DisplayObjectContainer>): LandscapeHost {
    FileCache.register(ManualTask().apply { start(); done() })
    runToFinish(landscape.createPreloadTask())
    val host = LandscapeHost(context)
    stage.addChild(host)
    host.setSize(1000f, 600f)
    host.landscape = landscape
    val root = node("root")
    (book.requireDob() as DisplayObjectContainer).addChild(root)
    book.setContainer(root)
    nodes.forEach { root.addChild(it) }
    return host
}

/** Runs [ticker] on in 50 ms frames from [time] (by default where the ticker's last frame left it). */
class Frames(private val ticker: Ticker, private var time: Long = ticker.time) {
    fun next() {
        time += 50
        ticker.tick(time)
    }

    /** Runs frames until [done], at most [limit]; the number of frames run. */
    fun until(limit: Int, done: () -> Boolean): Int {
        var n = 0
        while (!done() && n < limit) {
            next()
            n++
        }
        return n
    }
}

/** Each of [cars] still in town has driven its lane's way since it stood at [startX]. */
fun assertDroveTheirLanesWay(cars: List<Car>, startX: Map<Car, Float>) {
    for (car in cars.filter { it.parent != null }) {
        val moved = car.screenX - startX.getValue(car)
        org.junit.Assert.assertTrue("$car moved $moved", if (car.direction == 2) moved > 0 else moved < 0)
    }
}

/**
 * Runs [test] with the landscape stub server up (without season art: a test puts its own on stage)
 * and the street life spawning no men or creatures by itself (a test makes the skeletons it
 * needs), then puts both back.
 */
inline fun <T> withQuietStreets(test: () -> T): T {
    val server = startLandscapeServer(seasons = false)
    StreetLife.spawnMen = false
    StreetLife.spawnCreatures = false
    try {
        return test()
    } finally {
        StreetLife.spawnMen = true
        StreetLife.spawnCreatures = true
        stopLandscapeServer(server)
    }
}

/**
 * Plays [seconds] of scene time in a program: the main looper's clock (the renderer's frame time)
 * goes on a second at a time, [frame] draws a frame, and [look] is called with the seconds played.
 */
fun playScene(seconds: Int, frame: () -> Unit, look: (Int) -> Unit) {
    for (s in 1..seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        frame()
        look(s)
    }
}

/** The classes' names of the street life's actors on stage now, and "car" when a car is among them. */
fun streetActorKinds(streetLife: StreetLife): Set<String> =
    streetLife.container.children.flatMap { if (it is Car) listOf("car", it.javaClass.simpleName) else listOf(it.javaClass.simpleName) }.toSet()
