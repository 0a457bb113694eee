/*
 * Holds the read-only content tables that the mini-game engines draw from: word and picture pairs
 * grouped by memory theme, a palette of named colours, and a list of countable scenes. The values
 * are top-level and internal, so any engine in the module can read them directly. No code here
 * picks or shuffles entries. That is left to whichever engine reads a table.
 */
package com.garbevan.ultimate.games

import android.graphics.Color

/**
 * Each MemoryTheme maps to its own list of word and picture pairs, and the lists differ in size:
 * animals and fruits have ten, while shapes, vehicles and space have eight. Dinosaurs has only
 * four, so how many distinct pairs a theme can supply depends on the theme chosen. No picture
 * repeats within a theme, but STAR appears under both SHAPES and SPACE.
 */
internal val memoryCatalog = mapOf(
    MemoryTheme.ANIMALS to listOf(
        MemoryItem("GATO", GameVisual.CAT), MemoryItem("CACHORRO", GameVisual.DOG),
        MemoryItem("LEÃO", GameVisual.LION), MemoryItem("ELEFANTE", GameVisual.ELEPHANT),
        MemoryItem("MACACO", GameVisual.MONKEY), MemoryItem("PEIXE", GameVisual.FISH),
        MemoryItem("COELHO", GameVisual.RABBIT), MemoryItem("GIRAFA", GameVisual.GIRAFFE),
        MemoryItem("URSO", GameVisual.BEAR), MemoryItem("TARTARUGA", GameVisual.TURTLE)
    ),
    MemoryTheme.FRUITS to listOf(
        MemoryItem("MAÇÃ", GameVisual.APPLE), MemoryItem("BANANA", GameVisual.BANANA),
        MemoryItem("MORANGO", GameVisual.STRAWBERRY), MemoryItem("UVA", GameVisual.GRAPES),
        MemoryItem("MELANCIA", GameVisual.WATERMELON), MemoryItem("LARANJA", GameVisual.ORANGE),
        MemoryItem("ABACAXI", GameVisual.PINEAPPLE), MemoryItem("PERA", GameVisual.PEAR),
        MemoryItem("CEREJA", GameVisual.CHERRY), MemoryItem("LIMÃO", GameVisual.LEMON)
    ),
    MemoryTheme.SHAPES to listOf(
        MemoryItem("CÍRCULO", GameVisual.CIRCLE), MemoryItem("QUADRADO", GameVisual.SQUARE),
        MemoryItem("TRIÂNGULO", GameVisual.TRIANGLE), MemoryItem("ESTRELA", GameVisual.STAR),
        MemoryItem("CORAÇÃO", GameVisual.HEART), MemoryItem("LOSANGO", GameVisual.DIAMOND),
        MemoryItem("OVAL", GameVisual.OVAL), MemoryItem("PENTÁGONO", GameVisual.PENTAGON)
    ),
    MemoryTheme.VEHICLES to listOf(
        MemoryItem("CARRO", GameVisual.CAR), MemoryItem("ÔNIBUS", GameVisual.BUS),
        MemoryItem("MOTO", GameVisual.MOTORCYCLE), MemoryItem("AVIÃO", GameVisual.AIRPLANE),
        MemoryItem("BARCO", GameVisual.BOAT), MemoryItem("TREM", GameVisual.TRAIN),
        MemoryItem("BICICLETA", GameVisual.BICYCLE), MemoryItem("CAMINHÃO", GameVisual.TRUCK)
    ),
    MemoryTheme.SPACE to listOf(
        MemoryItem("PLANETA", GameVisual.PLANET), MemoryItem("FOGUETE", GameVisual.ROCKET),
        MemoryItem("LUA", GameVisual.MOON), MemoryItem("ESTRELA", GameVisual.STAR),
        MemoryItem("ASTRONAUTA", GameVisual.ASTRONAUT), MemoryItem("SATÉLITE", GameVisual.SATELLITE),
        MemoryItem("COMETA", GameVisual.COMET), MemoryItem("DISCO VOADOR", GameVisual.UFO)
    ),
    MemoryTheme.DINOSAURS to listOf(
        MemoryItem("PESCOÇUDO", GameVisual.DINOSAUR_LONGNECK), MemoryItem("T-REX", GameVisual.DINOSAUR_TREX),
        MemoryItem("TRICERÁTOPO", GameVisual.DINOSAUR_TRICERATOPS), MemoryItem("ESTEGOSSAURO", GameVisual.DINOSAUR_STEGOSAURUS)
    )
)

/**
 * Six colours, and yellow is the only entry that overrides textColor, setting it to black. The
 * other five keep the white default from NamedColor.
 */
internal val gameColors = listOf(
    NamedColor("VERMELHO", Color.rgb(210, 52, 52)),
    NamedColor("AZUL", Color.rgb(38, 105, 210)),
    NamedColor("VERDE", Color.rgb(40, 160, 82)),
    NamedColor("AMARELO", Color.rgb(232, 188, 36), Color.BLACK),
    NamedColor("ROXO", Color.rgb(132, 66, 184)),
    NamedColor("LARANJA", Color.rgb(228, 113, 37))
)

/**
 * Five scenes, each pairing a plural noun with the visual that is drawn repeatedly for counting.
 */
internal val countingScenes = listOf(
    "maçãs" to GameVisual.APPLE, "peixes" to GameVisual.FISH, "estrelas" to GameVisual.STAR,
    "carros" to GameVisual.CAR, "tartarugas" to GameVisual.TURTLE
)
