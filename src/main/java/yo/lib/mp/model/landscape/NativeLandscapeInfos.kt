/*
 * Registers the built-in landscapes. Each array entry wraps a description text in
 * NativeLandscapeDescription, and load() turns every entry into an info object through
 * createInfo(), changes the trial settings for two ids, and puts the result into
 * LandscapeInfoCollection. The texts are not strict JSON: most keys are unquoted and the about
 * strings run across lines, so they depend on the parser behind createInfo() accepting that form.
 * Nothing is registered until load() is called, and entries are put in array order.
 */
package yo.lib.mp.model.landscape

import app.bridge.BuildFlags

object NativeLandscapeInfos {
    const val ASSETS_SHARE_PATH = "landscape/share"

    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            """{name:"Village", type:"plugin", id:"com.yowindow.village",
   width:"960", height:"960", horizonLevel:"785",
	portrait:{
		pivot:{
			x:"420",
			y:"960"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
about:"(C) Example Studio
Art: John Sample
Programming: Peter Coder"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name:"Village2", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"602",
    yMinPan:"780",
	portrait:{
		pivot:{
			x:"420",
			y:"780"
		},
		undisclosedSize: {
			width:"500",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "420",
            y: "760"
        },
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: John Sample, Jane Doe
Programming: Peter Coder"
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1200", height: "1200", horizonLevel: "852",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Mary Brown, John Sample, Victor Green
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Art: Helen White, Tom L. Black
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Example Studio
Art: Helen White, Tom L. Black
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "960", height: "960", horizonLevel: "750",
   about: "(C) Example Studio
Art: John Sample, Sam Fields
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Example Studio
Art: Sam Fields, John Sample
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "960", height: "960", horizonLevel: "806",
   about: "(C) Example Studio
Art: Mary Brown, John Sample
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Example Studio
Art: Mary Brown, John Sample
Programming: Peter Coder",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "${"\ud83d\udef3"}"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "${"\ud83c\udf3c"}"
        }
    ]
    
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280",
   about: "(C) Example Studio
Art: John Sample
Programming: Peter Coder"
}"""
        ),
    )

    /**
     * Builds fresh info objects on every call, so calling it twice puts each id a second time;
     * what happens to an id already present is up to put().
     */
    fun load() {
        for (d in DESCRIPTIONS) {
            // createInfo() runs for every entry, including Village2 in release builds, before the
            // skip check below.
            val info = d.createInfo()
            // Station and Ocean get a 7-day trial counter with rewardedTrial off; every other
            // entry keeps whatever createInfo() set.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            if ("com.yowindow.ocean" == info.id) {
                // add trial for ocean
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // Village2 is skipped in release builds, so it reaches the collection only when
            // BuildFlags.isDebug is true.
            if (info.id == "com.yowindow.village2" && !BuildFlags.isDebug) {
                continue
            }
            // The collection receives the info objects after their trial changes.
            LandscapeInfoCollection.put(info)
        }
    }
}
