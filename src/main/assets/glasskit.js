// glasskit：together.html 与 characters.html 共用的玻璃样式与请求工具
(function () {
  var css =
    '*{box-sizing:border-box}' +
    'body{margin:0;min-height:100vh;padding:16px;color:#f5f5fa;font:15px/1.5 system-ui,"Noto Sans CJK SC",sans-serif;' +
    'background:linear-gradient(160deg,#1c1a3a,#2d1f4f 45%,#0f2b3e) fixed}' +
    'h1{font-size:20px;margin:0}' +
    // 玻璃面：半透明白色底、模糊背景、细亮边
    '.glass{background:rgba(255,255,255,.10);border:1px solid rgba(255,255,255,.22);border-radius:18px;padding:12px 14px;' +
    'margin-bottom:12px;backdrop-filter:blur(18px) saturate(1.4);-webkit-backdrop-filter:blur(18px) saturate(1.4);' +
    'box-shadow:0 8px 24px rgba(0,0,0,.25)}' +
    'button,select,input{font:inherit;color:inherit;background:rgba(255,255,255,.14);border:1px solid rgba(255,255,255,.25);' +
    'border-radius:12px;padding:8px 12px}' +
    'button:active{background:rgba(255,255,255,.3)}select option{color:#000}' +
    'input{flex:1;min-width:0}input::placeholder{color:rgba(255,255,255,.55)}' +
    '.row{display:flex;gap:8px;align-items:center}' +
    '.muted{color:rgba(255,255,255,.7);font-size:13px}' +
    '.item{padding:8px 2px;border-bottom:1px solid rgba(255,255,255,.12);cursor:pointer}' +
    '.vip{color:#ffd479;border:1px solid #ffd479;border-radius:6px;padding:0 4px;font-size:11px;margin-left:6px}';
  var style = document.createElement('style');
  style.textContent = css;
  document.head.appendChild(style);
})();

/** GET，返回解析后的 JSON */
function getJSON(url) {
  return fetch(url).then(function (r) { return r.json(); });
}

/** POST JSON（UTF-8），返回解析后的 JSON */
function postJSON(url, body) {
  return fetch(url, {
    method: 'POST',
    headers: { 'Content-Type': 'application/json; charset=utf-8' },
    body: JSON.stringify(body),
  }).then(function (r) { return r.json(); });
}

/** 建一个元素，可带 class 与文字 */
function el(tag, cls, text) {
  var e = document.createElement(tag);
  if (cls) e.className = cls;
  if (text != null) e.textContent = text;
  return e;
}
