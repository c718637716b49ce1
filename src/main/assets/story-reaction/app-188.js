// The chat script of release chat-web-10410cfafe13 as the app bundles it: once the page is
// ready, it loads the story camera module and its stylesheet.
document.addEventListener('DOMContentLoaded', function () {
  var module = 'https://app.example/assets/modules/story-camera-v1/';
  var style = document.createElement('link');
  style.rel = 'stylesheet';
  style.href = module + 'camera-182.css';
  var camera = document.createElement('script');
  camera.src = module + 'camera-185.js';
  document.head.append(style, camera);
});
