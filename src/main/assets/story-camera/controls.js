function (css) {
  // Adds the story camera's styles, and tells the app when the story text field opens or closes,
  // so that Enter makes a new line there instead of sending.
  var style = document.createElement('style');
  style.textContent = css;
  document.documentElement.appendChild(style);
  function storyText(event) {
    return event.target instanceof Element && event.target.closest('.story-text') !== null;
  }
  document.addEventListener('focusin', function (event) {
    if (storyText(event) && window.MMXStoryTextInput) MMXStoryTextInput.postMessage('open');
  });
  document.addEventListener('focusout', function (event) {
    if (storyText(event) && window.MMXStoryTextInput) MMXStoryTextInput.postMessage('closed');
  });
}
