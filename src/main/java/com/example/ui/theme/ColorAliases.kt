package com.example.ui.theme

// Lower-case names under which the screens and components import the palette in Color.kt.

val canvasLight = CanvasLight
val surfaceWhite = SurfaceWhite
val surfaceSubtle = SurfaceSubtle
val borderHairline = BorderHairline
val inkPrimary = InkPrimary
val inkSecondary = InkSecondary
val inkMuted = InkMuted
val emeraldPrimary = EmeraldPrimary
val emeraldContainer = EmeraldContainer
val emeraldBorder = EmeraldBorder
val emeraldOnContainer = EmeraldOnContainer
val bluePrimary = BluePrimary
val blueContainer = BlueContainer
val blueBorder = BlueBorder
val blueOnContainer = BlueOnContainer
val amberContainer = AmberContainer
val amberBorder = AmberBorder
val amberOnContainer = AmberOnContainer
val roseOnContainer = RoseOnContainer
val tealAccent = TealAccent
val tealContainer = TealContainer
val tealBorder = TealBorder
