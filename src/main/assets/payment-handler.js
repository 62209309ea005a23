// Hands payment navigation to the app: payment links and window.open calls go through
// Android.handlePaymentRedirect, and a payment page whose address carries the payment's
// status reports it through Android.paymentCompleted.
(function() {
    // The payment words and domains that MainActivity looks for
    var PAYMENT_PATTERNS = ['billing.vendor-one.example', 'uddoktapay', 'payment', 'checkout', 'deposit'];

    function isPaymentUrl(url) {
        return !!url && PAYMENT_PATTERNS.some(function(pattern) {
            return String(url).indexOf(pattern) !== -1;
        });
    }

    function canRedirect() {
        return window.Android && typeof Android.handlePaymentRedirect === 'function';
    }

    if (!window.androidPaymentHandler) {
        window.androidPaymentHandler = true;

        document.addEventListener('click', function(e) {
            var link = e.target && e.target.closest ? e.target.closest('a[href]') : null;
            if (link && isPaymentUrl(link.href) && canRedirect()) {
                e.preventDefault();
                Android.handlePaymentRedirect(link.href);
            }
        }, true);

        var originalOpen = window.open;
        window.open = function(url) {
            if (isPaymentUrl(url) && canRedirect()) {
                Android.handlePaymentRedirect(new URL(url, location.href).href);
                return null;
            }
            return originalOpen.apply(window, arguments);
        };
    }

    // Back from the gateway: report each page's status once
    var params = new URLSearchParams(location.search);
    var status = params.get('payment_status') || params.get('status');
    var reported = 'payment_reported:' + location.href;
    if (status && isPaymentUrl(location.href) && !sessionStorage.getItem(reported) &&
            window.Android && typeof Android.paymentCompleted === 'function') {
        sessionStorage.setItem(reported, 'true');
        Android.paymentCompleted(status, params.get('message') || ('Payment ' + status));
    }
})();
