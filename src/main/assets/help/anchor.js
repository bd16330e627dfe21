// HelpActivity keeps the part after '#' of a help link and hands it out as Android.getAnchor().
window.onload = function () {
  var a = (window.Android && Android.getAnchor) ? Android.getAnchor() : null;
  var e = a ? document.getElementById(a) : null;
  if (e) { e.scrollIntoView(); }
};
