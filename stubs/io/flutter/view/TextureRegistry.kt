// Stand-in for Flutter's io.flutter.view.TextureRegistry: the engine's registry of textures that
// plugins can draw into. No plugin here draws into a texture (the barcode view uses a SurfaceView),
// so it carries no members.
package io.flutter.view

interface TextureRegistry
