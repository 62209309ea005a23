// Makes the page fit the WebView's width: a device-width viewport and no sideways overflow.
(function() {
    var head = document.head || document.documentElement;

    var viewport = document.querySelector('meta[name="viewport"]');
    if (!viewport) {
        viewport = document.createElement('meta');
        viewport.name = 'viewport';
        head.appendChild(viewport);
    }
    viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';

    if (!document.getElementById('android-responsive-fixes')) {
        var style = document.createElement('style');
        style.id = 'android-responsive-fixes';
        style.textContent =
            'html, body { max-width: 100%; overflow-x: hidden; }' +
            'img, video, canvas, iframe, table { max-width: 100%; }' +
            'img, video { height: auto; }';
        head.appendChild(style);
    }
})();
