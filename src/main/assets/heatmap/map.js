// Shared by the three map pages (index.html, jitter_map.html, trips_map.html): the dBm colour scale
// and its legend, sizing the canvas to the window, and projecting lat/lon onto it. Each page loads
// this file first and defines its own window.set... function, which the app calls with its data.

var canvas = document.getElementById('canvas');
var context = canvas.getContext('2d');
// The window's size in CSS pixels, as of the last fitCanvas.
var width;
var height;
var DEGREES_TO_RADIANS = Math.PI / 180;

// The colour of a signal level in dBm, grey for a reading without one.
function levelColor(dbm) {
    if (dbm == null) return '#888';
    if (dbm >= -85) return '#3c3';
    if (dbm >= -100) return '#eb3';
    if (dbm >= -110) return '#f80';
    return '#e33';
}

// One line a colour of levelColor, each led by the page's symbol for a reading.
function showLegend(symbol) {
    var entries = [
        ['#3c3', '\u2265 -85 dBm'],
        ['#eb3', '-100 to -86'],
        ['#f80', '-110 to -101'],
        ['#e33', '< -110'],
        ['#888', 'no level']
    ];
    document.getElementById('legend').innerHTML = entries.map(function (entry) {
        return '<b style="color:' + entry[0] + '">' + symbol + '</b> ' + entry[1];
    }).join('<br>');
}

// The array that the app passes to a page's window.set... function, as itself or as JSON text;
// null stands for an empty one.
function readData(data) {
    if (typeof data == 'string') data = JSON.parse(data);
    return data || [];
}

// Sizes the canvas to the window (at the screen's pixel density, so it stays sharp) and clears it.
// With no positions it shows emptyText and returns null. Otherwise it returns the projection that
// fits every [lat, lon] position, with margin degrees to spare around them, into the window:
// project([lat, lon]) gives the [x, y] on the canvas, north up, and pixelsPerDegree its scale.
function fitCanvas(positions, margin, emptyText) {
    var pixelRatio = devicePixelRatio || 1;
    width = innerWidth;
    height = innerHeight;
    canvas.width = width * pixelRatio;
    canvas.height = height * pixelRatio;
    canvas.style.width = width + 'px';
    canvas.style.height = height + 'px';
    context.setTransform(pixelRatio, 0, 0, pixelRatio, 0, 0);
    context.fillStyle = '#111';
    context.fillRect(0, 0, width, height);
    if (!positions.length) {
        context.fillStyle = '#aaa';
        context.font = '16px sans-serif';
        context.textAlign = 'center';
        context.fillText(emptyText, width / 2, height / 2);
        return null;
    }
    // A degree of longitude is shorter than a degree of latitude by the cosine of the latitude, so
    // longitudes are scaled by it (at the mean latitude) for a metre to be as long across as up.
    var latitudeSum = 0;
    positions.forEach(function (position) {
        latitudeSum += position[0];
    });
    var longitudeScale = Math.cos(latitudeSum / positions.length * DEGREES_TO_RADIANS);
    var minX = Infinity;
    var maxX = -Infinity;
    var minLat = Infinity;
    var maxLat = -Infinity;
    positions.forEach(function (position) {
        var x = position[1] * longitudeScale;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minLat = Math.min(minLat, position[0]);
        maxLat = Math.max(maxLat, position[0]);
    });
    // 30 px clear on each side; a spread under 0.003 degrees (about 300 m) is drawn at the scale of
    // that, so that a few close positions are not blown up to fill the window.
    var pixelsPerDegree = Math.min(
        (width - 60) / Math.max(maxX - minX + 2 * margin, 0.003),
        (height - 60) / Math.max(maxLat - minLat + 2 * margin, 0.003)
    );
    var centerX = (minX + maxX) / 2;
    var centerLat = (minLat + maxLat) / 2;
    return {
        pixelsPerDegree: pixelsPerDegree,
        project: function (position) {
            return [
                width / 2 + (position[1] * longitudeScale - centerX) * pixelsPerDegree,
                height / 2 - (position[0] - centerLat) * pixelsPerDegree
            ];
        }
    };
}
