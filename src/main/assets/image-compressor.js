// Shrinks the images that the page's file inputs pick before they are uploaded: each one is
// drawn on a canvas at most MAX_SIDE pixels wide or high and saved as JPEG. Other files, and
// images that would not get smaller, are left alone.
(function() {
    if (window.androidImageCompressor) {
        return;
    }
    window.androidImageCompressor = true;

    var MAX_SIDE = 1280;
    var QUALITY = 0.8;

    function compress(file) {
        return new Promise(function(resolve) {
            if (!/^image\/(jpeg|png|webp|bmp)$/.test(file.type)) {
                resolve(file);
                return;
            }
            var url = URL.createObjectURL(file);
            var image = new Image();
            image.onload = function() {
                URL.revokeObjectURL(url);
                var scale = Math.min(1, MAX_SIDE / Math.max(image.width, image.height));
                var canvas = document.createElement('canvas');
                canvas.width = Math.round(image.width * scale);
                canvas.height = Math.round(image.height * scale);
                canvas.getContext('2d').drawImage(image, 0, 0, canvas.width, canvas.height);
                canvas.toBlob(function(blob) {
                    if (!blob || blob.size >= file.size) {
                        resolve(file);
                        return;
                    }
                    var name = file.name.replace(/\.[^.]*$/, '') + '.jpg';
                    resolve(new File([blob], name, { type: 'image/jpeg', lastModified: Date.now() }));
                }, 'image/jpeg', QUALITY);
            };
            image.onerror = function() {
                URL.revokeObjectURL(url);
                resolve(file);
            };
            image.src = url;
        });
    }

    // Runs before the page's own change handlers, which see the event again once the files are shrunk
    document.addEventListener('change', function(e) {
        var input = e.target;
        if (!input || input.type !== 'file' || !input.files || !input.files.length || input.androidCompressed) {
            return;
        }
        e.stopImmediatePropagation();
        Promise.all(Array.prototype.map.call(input.files, compress)).then(function(files) {
            var transfer = new DataTransfer();
            files.forEach(function(file) {
                transfer.items.add(file);
            });
            input.files = transfer.files;
            input.androidCompressed = true;
            input.dispatchEvent(new Event('change', { bubbles: true }));
            input.androidCompressed = false;
        });
    }, true);
})();
