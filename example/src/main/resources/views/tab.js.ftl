<#-- Keeps this browser tab's id in sessionStorage and sends it as the _TabId cookie.
     The first response's _SetTabId is adopted; a copied tab makes itself a new id and
     reloads once with _OldTabId, so the server copies the old tab's attributes. -->
<script>
(function () {
    function cookie(name) { var m = document.cookie.match('(?:^|; )' + name + '=([^;]*)'); return m ? m[1] : null; }
    function setCookie(name, value, age) { document.cookie = name + '=' + value + '; path=/' + (age === 0 ? '; max-age=0' : ''); }
    var oldId = sessionStorage.getItem('_TabId'), id = oldId, copied = false;
    if (!id) {
        id = cookie('_SetTabId') || String(Date.now());
        setCookie('_SetTabId', '', 0);
    } else if (window.name !== id) {
        id = String(Date.now());
        copied = true;
    }
    sessionStorage.setItem('_TabId', id);
    window.name = id;
    function send() { setCookie('_TabId', id); }
    ['focus', 'pageshow', 'mousedown', 'keydown', 'submit'].forEach(function (e) { window.addEventListener(e, send, true); });
    send();
    if (copied) {
        setCookie('_OldTabId', oldId);
        location.reload();
    } else {
        setCookie('_OldTabId', '', 0);
    }
})();
</script>
