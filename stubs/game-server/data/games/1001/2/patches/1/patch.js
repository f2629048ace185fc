document.body.insertAdjacentHTML('beforeend', '<p>Patch 1</p>');
