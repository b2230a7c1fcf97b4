function post(url, body, headers) {
	return fetch(url, { method: 'POST', body: body, headers: headers || {} });
}

function logout() {
	fetch('/logout').then(function () { location.href = '/'; });
	return false;
}

function newFolder() {
	var name = prompt('Folder name');
	if (name) post('/newFolder', name).then(function () { location.reload(); });
	return false;
}

function enterPasscode() {
	var first = prompt('First number');
	var second = first === null ? null : prompt('Second number');
	if (second === null) return false;
	post('/enterPasscode', first + ':' + second).then(function (r) { return r.text(); }).then(function (t) {
		if (t === 'true') location.href = '/SECURED';
		else alert('Wrong passcode');
	});
	return false;
}

function downloadFile(u) {
	post('/downloadFile', u).then(function (r) {
		var name = /filename="([^"]*)"/.exec(r.headers.get('Content-Disposition') || '');
		return r.blob().then(function (b) {
			var a = document.createElement('a');
			a.href = URL.createObjectURL(b);
			a.download = name ? name[1] : 'download';
			document.body.appendChild(a);
			a.click();
			a.remove();
		});
	});
	return false;
}

function deleteFile(u) {
	if (confirm('Delete this item?')) post('/deleteFile', u).then(function () { location.reload(); });
	return false;
}

function filter(kind) {
	fetch('/filter/' + kind).then(function () { location.reload(); });
	return false;
}

function upload(files) {
	var sent = [];
	for (var i = 0; i < files.length; i++) {
		sent.push(post('/uploadFile', files[i], { 'X-File-Name': encodeURIComponent(files[i].name) }));
	}
	Promise.all(sent).then(function () { location.reload(); });
}

document.addEventListener('DOMContentLoaded', function () {
	var kinds = { itemAll: 'All', itemImg: 'Images', itemVideo: 'Video' };
	Object.keys(kinds).forEach(function (c) {
		var link = document.querySelector('.' + c);
		if (link) link.onclick = function () { return filter(kinds[c]); };
	});
	var zone = document.getElementById('dropZone');
	if (!zone) return;
	zone.ondragover = function (e) { e.preventDefault(); zone.className = 'dropZone over'; };
	zone.ondragleave = function () { zone.className = 'dropZone'; };
	zone.ondrop = function (e) {
		e.preventDefault();
		zone.className = 'dropZone';
		upload(e.dataTransfer.files);
	};
});
