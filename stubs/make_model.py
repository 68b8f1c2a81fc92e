#!/usr/bin/python3
"""Stand-in for the trained cat detector, which cannot be had here: writes a small placeholder
ONNX model to src/main/assets/cat_detector.onnx with the shapes CatDetector expects.

Input "images" [1,3,640,640] (RGB, 0..1, planar). Output [1,84,400]: the picture is cut into a
20x20 grid of 32 px cells, one prediction each; rows 0-3 are the cell's box (centre x, centre y,
width, height in input pixels), row 4+15 (the cat class) is a score that rises with how orange
the cell is on average, the other 79 class rows are 0.

It also writes the test fixture src/test/resources/nms_model.onnx: the same shapes, four fixed
predictions (two overlapping boxes, one far box, one past the picture's corner) whatever the input.

Run with Debian's python3 and python3-onnx: /usr/bin/python3 stubs/make_model.py
"""
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

CELL, GRID = 32, 20
N = GRID * GRID

centres = (np.arange(GRID, dtype=np.float32) + 0.5) * CELL
cy, cx = np.meshgrid(centres, centres, indexing="ij")
boxes = np.stack([cx.ravel(), cy.ravel(), np.full(N, CELL, np.float32), np.full(N, CELL, np.float32)])


def const(name, value):
    return numpy_helper.from_array(np.asarray(value, dtype=np.float32), name)


def shape(name, value):
    return numpy_helper.from_array(np.asarray(value, dtype=np.int64), name)


nodes = [
    helper.make_node("AveragePool", ["images"], ["cells"], kernel_shape=[CELL, CELL], strides=[CELL, CELL]),
    helper.make_node("Split", ["cells"], ["r", "g", "b"], axis=1),
    # orange: red high, blue low, green about 0.6 of red
    helper.make_node("Sub", ["r", "b"], ["r_minus_b"]),
    helper.make_node("Mul", ["r", "k_green"], ["g_expected"]),
    helper.make_node("Sub", ["g", "g_expected"], ["g_off"]),
    helper.make_node("Abs", ["g_off"], ["g_err"]),
    helper.make_node("Sub", ["r_minus_b", "g_err"], ["orange"]),
    helper.make_node("Sub", ["orange", "mid"], ["centred"]),
    helper.make_node("Mul", ["centred", "gain"], ["logit"]),
    helper.make_node("Sigmoid", ["logit"], ["score_grid"]),
    helper.make_node("Reshape", ["score_grid", "score_shape"], ["cat"]),
    helper.make_node("ConstantOfShape", ["before_shape"], ["before"]),
    helper.make_node("ConstantOfShape", ["after_shape"], ["after"]),
    helper.make_node("Concat", ["boxes", "before", "cat", "after"], ["output0"], axis=1),
]
graph = helper.make_graph(
    nodes, "cat_detector_placeholder",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 84, N])],
    [const("k_green", 0.6), const("mid", 0.5), const("gain", 12.0), const("boxes", boxes[None]),
     shape("score_shape", [1, 1, N]), shape("before_shape", [1, 15, N]), shape("after_shape", [1, 64, N])],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_model.py")
model.ir_version = 7
onnx.checker.check_model(model)
onnx.save(model, "src/main/assets/cat_detector.onnx")

# test fixture: fixed predictions, columns = predictions (cx, cy, w, h, cat score)
fixed = np.array([[320, 320, 100, 100, 0.9], [330, 320, 100, 100, 0.6],
                  [500, 500, 50, 50, 0.7], [10, 10, 60, 60, 0.8]], dtype=np.float32).T
rows = np.zeros((84, 4), np.float32)
rows[0:4] = fixed[0:4]
rows[4 + 15] = fixed[4]
graph = helper.make_graph(
    [helper.make_node("ReduceMean", ["images"], ["mean"], axes=[1, 2, 3], keepdims=0),
     helper.make_node("Mul", ["mean", "zero"], ["nothing"]),
     helper.make_node("Add", ["rows", "nothing"], ["output0"])],
    "nms_fixture",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 84, 4])],
    [const("zero", 0.0), const("rows", rows[None])],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_model.py")
model.ir_version = 7
onnx.checker.check_model(model)
onnx.save(model, "src/test/resources/nms_model.onnx")
