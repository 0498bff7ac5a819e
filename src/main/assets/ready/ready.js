'use strict';
// Shows the state that ReadyDriverActivity pushes (LiveHeartRateService.snapshot) and hands the
// user's choices to the app through window.ReadyDriver.
(function () {
  const $ = (id) => document.getElementById(id);
  const app = window.ReadyDriver;
  const connections = {
    CONNECTING: 'Bağlanıyor', STREAMING: 'Ölçüm alınıyor', RETRY_WAIT: 'Yeniden bağlanma bekleniyor', STOPPED: 'Kapalı',
  };

  function sendConsent() {
    const view = document.querySelector('input[name="view"]:checked');
    app.setConsent(view ? view.value : 'UNKNOWN', $('consent').checked);
  }
  document.querySelectorAll('input[name="view"]').forEach((input) => input.addEventListener('change', sendConsent));
  $('consent').addEventListener('change', sendConsent);
  $('pair').addEventListener('click', () => app.pair($('code').value.trim()));
  $('scan').addEventListener('click', () => app.startScan());
  $('stop').addEventListener('click', () => app.stop());
  $('devices').addEventListener('click', (event) => {
    const button = event.target.closest('button[data-index]');
    if (button) app.selectDevice(Number(button.dataset.index));
  });

  // Draws the frames of the last two minutes as one line, oldest on the left.
  function drawGraph(frames) {
    const canvas = $('graph');
    const context = canvas.getContext('2d');
    context.clearRect(0, 0, canvas.width, canvas.height);
    if (frames.length < 2) return;
    const end = frames[frames.length - 1].at;
    const low = Math.min(...frames.map((f) => f.bpm)) - 5;
    const high = Math.max(...frames.map((f) => f.bpm)) + 5;
    context.strokeStyle = '#cc4b0a';
    context.lineWidth = 3;
    context.beginPath();
    frames.forEach((frame, i) => {
      const x = canvas.width - ((end - frame.at) / 120000) * canvas.width;
      const y = canvas.height - ((frame.bpm - low) / (high - low)) * canvas.height;
      if (i === 0) context.moveTo(x, y); else context.lineTo(x, y);
    });
    context.stroke();
  }

  window.readyPrivacy = (text) => {
    $('privacy').replaceChildren(...text.split('\n\n').map((paragraph) => {
      const p = document.createElement('p');
      p.textContent = paragraph;
      return p;
    }));
  };

  window.readyRender = (state) => {
    $('bpm').textContent = state.bpm === null ? '—' : String(state.bpm);
    document.querySelectorAll('input[name="view"]').forEach((input) => { input.checked = input.value === state.viewState; });
    $('consent').checked = state.consent;
    $('pairing').hidden = state.linked;
    $('linked').hidden = !state.linked;
    $('accountMessage').textContent = state.accountMessage;
    $('scan').textContent = state.scanLabel;
    $('scan').disabled = !state.scanEnabled;
    $('devices').replaceChildren(...state.devices.map((device) => {
      const item = document.createElement('li');
      const button = document.createElement('button');
      button.dataset.index = device.index;
      button.textContent = device.name;
      item.append(button);
      return item;
    }));
    $('status').textContent = state.status;
    $('delivery').textContent = state.delivery;
    $('progress').textContent = state.progress;
    $('counts').textContent = `Alınan ${state.received} · Kabul edilen ${state.accepted} · ${connections[state.connection] || state.connection}`;
    $('stop').hidden = !state.active;
    drawGraph(state.frames);
  };
})();
