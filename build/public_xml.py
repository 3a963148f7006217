#!/usr/bin/env python3
"""Writes values/public.xml into a copy of res/, pinning every resource that res/ defines to its
value in the committed R.java, and values/ids_all.xml, defining every id that R.java names.
Usage: public_xml.py R.java RES_DIR"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+) \{", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (-?\d+|0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = int(m.group(2), 0)

defined = {}
def add(kind, name):  # R.java names Foo.Bar as Foo_Bar; public.xml takes the resource's own name
    defined.setdefault(kind, {})[name.replace(".", "_")] = name

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "string-array": "array", "integer-array": "array", "array": "array", "integer": "integer",
              "bool": "bool", "plurals": "plurals", "drawable": "drawable"}
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        if kind != "values":
            add(kind, f.split(".")[0])
            if f.endswith(".xml") and kind in ("layout", "menu"):
                for m in re.finditer(r'@\+id/(\w+)', open(path, encoding="utf-8").read()):
                    add("id", m.group(1))
            continue
        for el in ET.parse(path).getroot().iter():
            if el.tag == "item" and el.get("type"):
                add(el.get("type"), el.get("name"))
            elif el.tag == "attr" and el.get("name") and not el.get("name").startswith("android:"):
                add("attr", el.get("name"))
            elif el.tag in VALUE_TAGS and el.get("name"):
                add(VALUE_TAGS[el.tag], el.get("name"))

with open(os.path.join(res, "values", "ids_all.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for name in sorted(ids.get("id", {})):
        out.write('  <item type="id" name="%s"/>\n' % name)
    out.write("</resources>\n")
    defined.setdefault("id", {}).update((n, n) for n in ids.get("id", {}))

missing = []
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for kind in sorted(defined):
        for key, name in sorted(defined[kind].items()):
            if key in ids.get(kind, {}):
                out.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, ids[kind][key]))
            else:
                missing.append(kind + "/" + name)
    out.write("</resources>\n")
if missing:
    sys.exit("resources that R.java lacks: " + ", ".join(missing))
